/*
 * Checks Executer login on the embedded test server: the seeded admin with its right password gets
 * the user list, while a wrong password or an unknown login gets an error reply with its message
 * text.
 */
package seltevo.billing.server;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void rightPasswordAnswersTheUserList() throws Exception
	{
		String reply = TestServer.get( "executer?module=admin&action=userList&user=admin&pswd=admin" );
		// the licence check may answer status="message" with its warning; the action runs all the same
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) < 0 );
		// The list holds the admin's own row, so login="admin" must appear past the start of the
		// reply.
		assertTrue( reply, reply.indexOf( "login=\"admin\"" ) > 0 );
	}

	@Test
	public void wrongPasswordOrUserAnswersAnError() throws Exception
	{
		String reply = TestServer.get( "executer?module=admin&action=userList&user=admin&pswd=wrong" );
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) > 0 );
		assertTrue( reply, reply.indexOf( "Не правильный пароль" ) > 0 );
		reply = TestServer.get( "executer?module=admin&action=userList&user=nobody&pswd=admin" );
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) > 0 );
		assertTrue( reply, reply.indexOf( "не найден" ) > 0 );
	}
}
