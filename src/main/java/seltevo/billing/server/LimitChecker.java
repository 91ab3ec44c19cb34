/*
 * Runs as a background thread that blocks contracts whose balance for the current month has fallen
 * below their limit. A qualifying contract has mode 0 and a contract_status row not already at
 * status 2, and its summa1+summa2−summa3−summa4 is below closesumma; each such row is set to
 * status 2. The constructor prepares both statements on one connection and starts the thread, and
 * run executes the select once, prints the affected titles and mails them if an address is
 * configured.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.SetupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Модуль контроля значений лимитов у клиентов
 */
public class LimitChecker extends Thread
{ private SetupData setup= new SetupData( "data.data" );
  /**
   * Both statements are prepared in init on the same connection and reused by run.
   */
  private PreparedStatement psSelect, psUpdate;

  /**
   * Конструктор модуля
   */
  public LimitChecker()
  { init();
    // Started only after init, so run sees the prepared statements.
    start();
  }

  /**
   * Инициализация модуля
   */
  private void init()
  { Calendar now= new GregorianCalendar();

    // The year and month are bound once here, so the thread checks the month that was current when
    // it was constructed.
    try
    { Connection con= setup.getDBConnection();
      String query= "SELECT t1.id, t3.mid, t1.title"+
                    " FROM contract as t1, contract_balance as t2, contract_status as t3 WHERE"+
                    " t1.mode=0 AND t2.yy=? AND t2.mm=? AND t1.id=t2.cid AND t1.id=t3.cid AND"+
                    " t3.status<>2 AND t2.summa1+t2.summa2-t2.summa3-t2.summa4<t1.closesumma";
      psSelect= con.prepareStatement( query );

        psSelect.setInt( 1, now.get( Calendar.YEAR ) );
        // Calendar months are zero-based, so March (2) is bound as 3 to match the table's mm
        // column.
        psSelect.setInt( 2, now.get( Calendar.MONTH ) + 1 );        

      query= "UPDATE contract_status SET status=2 WHERE cid=? AND mid=?";

      psUpdate= con.prepareStatement( query );
    }
    catch( Exception ex )
    { ex.printStackTrace();
    }
  }
       
  /**
   * Метод, отрабатывающий в процессе активности модуля
   */
  public void run()
  { // Изменение статуса клиента на "Заблокирован" в случае,
    // если баланс для него меньше лимита, установленного в договоре
    String message= "";
    try
    { ResultSet rs= psSelect.executeQuery();
      while( rs.next() )
      { psUpdate.setInt( 1, rs.getInt( 1 ) );
        psUpdate.setInt( 2, rs.getInt( 2 ) );
        psUpdate.executeUpdate();

        // Collects one contract title per line for the report.
        message= message + rs.getString( 3 ) + "\n";
      }

      rs.close();
    }
    catch( Exception ex )
    { ex.printStackTrace();
    }
    // Printed even when no contract was blocked, in which case it is an empty line.
    System.err.println( message );

    // Уведомление по почте
    String email= (String)setup.getValue( "mail.to.email" );
    // Mail is sent only when an address is configured and at least one contract was blocked.
    if( email!=null && !message.equals( "" ) )
    { message= "Заблокированы клиенты: \n" + message;

      MailMsg msg= new MailMsg( setup );
              msg.sendMessage( email, "Contract => LOCK", message );
    }
  }

  public static void main( String[] args )
  { LimitChecker limitChecker= new LimitChecker();
  }
}
