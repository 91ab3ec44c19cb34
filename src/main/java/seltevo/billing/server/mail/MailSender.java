package seltevo.billing.server.mail;

import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.MailMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Рассылка почты
 */
public class MailSender extends TaskBase
{
	/**
	 * Set to 1 while executeTask runs so that initTask refuses a second run.
	 */
	static int running = 0;             // дабы не допустить лишнего запуск
	Hashtable list = new Hashtable();

	protected boolean initTask()
	{
		return running != 1;
	}

	/**
	 * Отсылаем всю почту
	 * разсылка происходит через mail_temp, mail_message
	 * а не сразу из mail_message ( если не получилось отправить сразу )
	 * то через 3 часа при запуске MailSender опять пошлем сообщение если оно
	 * будет в базе
	 */
	protected void executeTask()
	{
		try
		{
			System.err.println("Go");
			// Reset at the end even after an error, because the catch block swallows it.
			running = 1;
			String query = null;
			query = "SELECT t2.subject, t2.text, t1.eid, t1.id, t1.dt FROM mail_temp as t1,  mail_list_message as t2 WHERE t1.id = t2.id";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			query = "SELECT t2.email FROM contract_parameter_type_3_mail AS t1, contract_parameter_type_3 AS t2 WHERE t1.mailid=? and t1.eid=t2.id";
			PreparedStatement ps1 = con.prepareStatement(query);
			query = "DELETE FROM mail_temp WHERE id=?";
			PreparedStatement ps2 = con.prepareStatement(query);
			query = "SELECT count(*) FROM mail_temp WHERE id=?";
			PreparedStatement ps_temp = con.prepareStatement(query);
			query = "UPDATE mail_temp SET dt=now() WHERE id=?";
			PreparedStatement ps3 = con.prepareStatement(query);
			query = "DELETE FROM mail_list_message WHERE id=?";
			PreparedStatement ps4 = con.prepareStatement(query);
			Vector mails = new Vector();
			query="SELECT * from mail_list" ;
			PreparedStatement ps5 = con.prepareStatement(query);
			ResultSet rs_list = ps5.executeQuery();
			while (rs_list.next())
				this.list.put(new Integer(rs_list.getInt("id")) , rs_list.getString("title"));
			query=" SELECT id from mail_list_message ";
			PreparedStatement ps6 = con.prepareStatement(query);
			ResultSet rs_mail = ps6.executeQuery();
			// Deletes messages that have no pending mail_temp rows.
			while (rs_mail.next())
			{
				ps_temp.setInt(1, rs_mail.getInt(1));
				ResultSet rs_temp = ps_temp.executeQuery();
				rs_temp.next();
				if (rs_temp.getInt(1) == 0)
				{
					ps4.setInt(1, rs_mail.getInt(1));
					ps4.executeUpdate();
				}
				rs_temp.close();
			}
			// выясняем кому мы высылаем сообщения, предварительно, если это
			// письмо не разсылалось раньше чем 3 часа назад мы обновляем время
			// посылки
			while (rs.next())
			{
				Timestamp sDate = rs.getTimestamp("dt");
				System.err.println(sDate);
				if (sDate != null)
				{
					Date date1 = new Date(sDate.getTime());
					// Whole hours, rounded down: 2 h 59 min counts as 2, so the entry is skipped.
					int hourDif = (int) ((System.currentTimeMillis() - date1.getTime()) / (60 * 60 * 1000));
					System.err.println(hourDif);
					if (hourDif < 3)
					{
						continue;
					}
				}
				// The send time is stamped before sending, so a failed send is tried again only
				// after 3 hours.
				ps3.setInt(1, rs.getInt(4));
				ps3.executeUpdate();
				mails.clear();
				// Recipients are looked up by the third column of the row.
				ps1.setInt(1, rs.getInt(3));
				ResultSet rs1=ps1.executeQuery();
				while (rs1.next()) //готовим список адресатов
				{
					mails.add(rs1.getString("email"));
				}
				
				MailMsg msg = new MailMsg(setup);
				msg.sendMessage(rs.getString("subject"), rs.getString("text"),
				mails);

				// Only after a send without error are the pending row and its message removed.
				ps2.setInt(1, rs.getInt(4));
				ps2.executeUpdate();
				ps4.setInt(1, rs.getInt(4));
				ps4.executeUpdate();
			}
			// closing a statement closes its result set too
			ps.close(); ps1.close(); ps2.close(); ps_temp.close(); ps3.close(); ps4.close(); ps5.close(); ps6.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		running = 0;
	}
}
