/*
 * Mails a contract's monthly balance report, keeping its settings as named parameters of the
 * inherited dispatch: an optional limit under balance_limit and a day-of-week mask under dw. send
 * checks both against the given time. It then builds the month's balance data as XML through
 * ActionContractBalanceAll, renders it to HTML with the XSLT the report names, and mails it to the
 * dispatch's list.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.contract.ActionContractBalanceAll;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DispatchBalance extends UserDispatch
{
	/**
	 * Минимально допустимый баланс для сработки рассылки о балансе
	 */
	public void setBalanceLimit(Float value)
	{
		// A null limit removes the parameter, which turns off the balance check in send.
		if(value == null)
			dropParam("balance_limit");
		else
			setParam("balance_limit", value.toString());
	}

	public Float getBalanceLimit()
	{
		String bl = getParam("balance_limit", null);
		// A missing parameter gives null; a present value is parsed with 0 as the fallback.
		return bl != null ? new Float(CommonUtils.parseFloatString(bl, 0)) : null;
	}

	/**
	 * дни недели в которые может срабатывать рассылка
	 */
	public void setDaysOfWeek(long value)
	{
		setParam("dw", String.valueOf(value));
	}

	public long getDaysOfWeek()
	{
		return CommonUtils.parseLongString(getParam("dw", "1-7"), 0);
	}

	public void addInfo(Element elem)
	{
		super.addInfo(elem);
		// The stored long mask is written out as text over the range 1 to 7.
		elem.setAttribute("dw", new MaskUtils(1, 7).longToString(getDaysOfWeek()));

		Float bl = getBalanceLimit();
		if(bl != null)
			elem.setAttribute("balance_limit", bl.toString());
	}

	public void send(SetupData setup, Calendar time)
	{
		try
		{
			//проверим допустимый баланс
			boolean send = true;

			// Without a limit the balance is not checked. With one, mail goes only when the
			// balance for time's month is strictly below it: limit 10 and balance 10 send nothing.
			Float balanceLimit = getBalanceLimit();
			if(balanceLimit != null)
			{
				Connection con = setup.getDBConnectionFromPool();
				ContractUtils cu = new ContractUtils(con);
				send = cu.getBalance(time, getContractID()) < balanceLimit;
				setup.returnConToPool(con);
			}

			//проверим день недели
			long dw = getDaysOfWeek();
			// The day-of-week check can only clear send, never set it.
			send &= TimeUtils.checkMasks(
				time,
				0,
				(int) dw,
				0,
				0);

			if(send)
			{
				//настроим класс отправщика
				MailMsg msg = new MailMsg(setup);

				//получим данные по контракту за месяц
				Document doc = CommonUtils.newDoc();
				Element rootNode = doc.createElement("data");
				doc.appendChild(rootNode);
				Calendar startMonth = (Calendar) time.clone();
				Calendar endMonth = (Calendar) time.clone();
				// endMonth becomes the last day of time's month: add a month, go to day 1, step
				// back a day. From the 31st, adding a month clamps to the next month's end; day 1
				// minus one day lands back on the 31st.
				startMonth.set(Calendar.DAY_OF_MONTH, 1);
				endMonth.add(Calendar.MONTH, 1);
				endMonth.set(Calendar.DAY_OF_MONTH, 1);
				endMonth.add(Calendar.DAY_OF_YEAR, -1);

				ActionContractBalanceAll action = new ActionContractBalanceAll();

				action.init(setup, rootNode, 0);
				action.balance(startMonth, endMonth, getContractID());

				//получим html представление документа
				String xsltPath = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/");
				// The report's root element names its XSLT. Without one nothing is mailed, but the
				// action's connection is still freed below.
				String xsltName = rootNode.getAttribute("xslt");
				if(xsltName.length() == 0)
				{
					System.err.println("DispatchBalance: XSLT name not found!!!");
				}
				else
				{
					String xslt = xsltPath + xsltName;

					StringWriter sw = new StringWriter();
					CommonUtils.xmlToHtml(doc, xslt, sw, setup.getStringValue("mail.encoding", "KOI8-R"));

					//отправляем письма
					msg.sendMessageEx(getMailList(), getTitle(), sw.toString(), "text/html");
				}

				//освобождаем зантое соединение
				action.freeConnection();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
