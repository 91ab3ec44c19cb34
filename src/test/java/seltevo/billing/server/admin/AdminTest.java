/*
 * Exercises the admin module end to end through the shared TestServer. Each test sends action
 * queries, reads the database directly to get generated ids, and checks the XML replies for
 * attributes and status. The tests make their own users, groups, directory items, houses,
 * parameters and tasks, and mostly delete them again. All of them rely on the server that the
 * class setup starts once. One test starts a second in-process Jetty server with an extra settings
 * row so it can see the denyAll mode, and another changes the close date and puts it back in a
 * finally block.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestServer.ok;
import static seltevo.billing.server.TestServer.update;
import static seltevo.billing.server.TestServer.value;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.Executer;
import seltevo.billing.server.TestServer;

public class AdminTest
{
	/**
	 * TestServer.start runs once before any test, and every test below uses the server and
	 * database it prepares.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void users() throws Exception
	{
		// id=new makes the call create a user rather than edit one, and the new id is then read
		// back from the user table by login.
		ok( "module=admin&action=userUpdate&id=new&login=clerk&name=Clerk&descr=d&user_pswd=secret" );
		String id = value( "SELECT id FROM user WHERE login='clerk'" );
		assertTrue( ok( "module=admin&action=userList" ).indexOf( "login=\"clerk\"" ) > 0 );
		// The duplicate check ignores letter case: CLERK is refused because clerk exists. admin is
		// used instead of ok here because this call is expected to fail, and its reply carries the
		// Russian "already exists" text.
		assertTrue( TestServer.admin( "module=admin&action=userUpdate&id=new&login=CLERK&name=x&descr=d" ).indexOf( "уже существует" ) > 0 );
		// the admin edits another user, whose new password then logs in
		ok( "module=admin&action=userUpdate&id=" + id + "&login=clerk&name=Clerk2&descr=d&user_pswd=other" );
		// The request carries clerk's own credentials, so the reply proves both that the new
		// password works and that the name was changed.
		String reply = TestServer.get( "executer?module=admin&action=userInfo&id=" + id + "&user=clerk&pswd=other" );
		assertTrue( reply, reply.indexOf( "name=\"Clerk2\"" ) > 0 );
		// another user cannot edit the first account
		TestServer.get( "executer?module=admin&action=userUpdate&id=1&login=boss&name=x&descr=d&user=clerk&pswd=other" );
		assertEquals( "admin", value( "SELECT login FROM user WHERE id=1" ) );
		// userDelete leaves the row in place, as the next assertion shows. Only deleteUser removes
		// it.
		ok( "module=admin&action=userDelete&id=" + id );
		assertEquals( id, value( "SELECT id FROM user WHERE login='clerk'" ) );
		ok( "module=admin&action=deleteUser&id=" + id );
		assertNull( value( "SELECT id FROM user WHERE login='clerk'" ) );
	}

	/** allowAll denies the actions a user has, here through a child group of the user's group; a change takes effect at once. */
	@Test
	public void groupsAndRights() throws Exception
	{
		ok( "module=admin&action=userUpdate&id=new&login=op&name=Op&descr=d&user_pswd=op" );
		// updateGroupTitle without an id creates a group named by title, and its code is then read
		// back by name.
		ok( "module=admin&action=updateGroupTitle&title=parent" );
		ok( "module=admin&action=updateGroupTitle&title=child" );
		String uid = value( "SELECT id FROM user WHERE login='op'" );
		String parent = value( "SELECT gr_code FROM user_group WHERE gr_name='parent'" );
		String child = value( "SELECT gr_code FROM user_group WHERE gr_name='child'" );
		String info = value( "SELECT id FROM user_module_action WHERE module='admin' AND action='userInfo'" );
		// Makes child a child group of parent, gives child the userInfo action, and puts op only
		// in parent with no direct actions, so op reaches userInfo only through the group chain.
		ok( "module=admin&action=updateChildGroups&gid=" + parent + "&childs=" + child );
		ok( "module=admin&action=updateGroupActions&gid=" + child + "&actions=" + info );
		ok( "module=admin&action=updateUserActionsAndGroups&uid=" + uid + "&actions=&groups=" + parent );
		// Each get call must echo its link with selected="1", which confirms that all three links
		// were stored before access is tested.
		assertTrue( ok( "module=admin&action=getChildGroups&gid=" + parent ).indexOf( "id=\"" + child + "\" selected=\"1\"" ) > 0 );
		assertTrue( ok( "module=admin&action=getGroupActions&gid=" + child ).indexOf( "id=\"" + info + "\" selected=\"1\"" ) > 0 );
		assertTrue( ok( "module=admin&action=getUserActionsAndGroups&uid=" + uid ).indexOf( "id=\"" + parent + "\" selected=\"1\"" ) > 0 );
		// moduleAct lists the admin module's actions by name, and userInfo must be among them.
		assertTrue( ok( "module=admin&action=moduleAct&mod=admin" ).indexOf( "act=\"userInfo\"" ) > 0 );

		// Requests as op carry the user and password in the query instead of going through the
		// admin helpers.
		String op = "executer?user=op&pswd=op&module=admin&action=";
		// Under allowAll the inherited userInfo action works as a denial, so the reply carries the
		// Russian "forbidden" text. userList, which op was never given, is answered normally.
		String reply = TestServer.get( op + "userInfo&id=1" );
		assertTrue( reply, reply.indexOf( "запрещен" ) > 0 );
		assertTrue( TestServer.get( op + "userList" ).indexOf( "login=\"op\"" ) > 0 );
		// With the child group gone, op no longer inherits userInfo, so the next userInfo request
		// returns the admin user's data.
		ok( "module=admin&action=deleteGroup&id=" + child );
		assertTrue( TestServer.get( op + "userInfo&id=1" ).indexOf( "login=\"admin\"" ) > 0 );
	}

	/** denyAll (here from the active settings row of module 0) allows only the actions a user has. */
	@Test
	public void denyAllAllowsOnlyGrantedActions() throws Exception
	{
		ok( "module=admin&action=userUpdate&id=new&login=viewer&name=V&descr=d&user_pswd=v" );
		String uid = value( "SELECT id FROM user WHERE login='viewer'" );
		// viewer gets userList as its only direct action and belongs to no groups.
		ok( "module=admin&action=updateUserActionsAndGroups&uid=" + uid + "&groups=&actions="
				+ value( "SELECT id FROM user_module_action WHERE module='admin' AND action='userList'" ) );
		// An active row for module 0 switches the security mode. It is inserted before the second
		// server starts so that server can read it.
		update( "INSERT INTO module_config ( mid, title, config, active ) VALUES ( 0, 'deny', 'security.mode=denyAll', 1 )" );
		Server server = new Server();
		// LocalConnector feeds raw request text to the server in memory, without a network port,
		// so this server can run beside the shared one.
		LocalConnector local = new LocalConnector( server );
		server.addConnector( local );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setResourceBase( "src/main/webapp" );
		// Init order 1 makes Jetty create the Executer servlet during server.start rather than on
		// the first request.
		context.addServlet( Executer.class, "/executer" ).setInitOrder( 1 );
		server.setHandler( context );
		try
		{
			server.start();
			// The row is removed as soon as the server is up so that it affects nothing else. The
			// assertions below then show that the started Executer still applies denyAll.
			update( "DELETE FROM module_config WHERE title='deny'" );
			// Each request is a complete HTTP/1.0 request line followed by an empty line, which is
			// the raw text getResponse takes.
			String viewer = "GET /executer?user=viewer&pswd=v&module=admin&action=";
			assertTrue( local.getResponse( viewer + "userList HTTP/1.0\r\n\r\n" ).indexOf( "login=\"viewer\"" ) > 0 );
			// userInfo was not granted to viewer, so under denyAll it ends in an error status.
			assertTrue( local.getResponse( viewer + "userInfo&id=1 HTTP/1.0\r\n\r\n" ).indexOf( "status=\"error\"" ) > 0 );
		}
		finally
		{
			// Deleting again does no harm when the row is already gone, and it covers a failure
			// that happens before the first delete.
			update( "DELETE FROM module_config WHERE title='deny'" );
			server.stop();
		}
	}

	@Test
	public void contractGroupsAndDirectories() throws Exception
	{
		// id=0 edits contract group 0, giving it the title vip and enabling it. getGroupInfo shows
		// the flag as f0 and the title as f1.
		ok( "module=admin&action=updateContractGroup&id=0&title=vip&enable=1" );
		assertTrue( ok( "module=admin&action=getGroupInfo" ).indexOf( "f0=\"true\" f1=\"vip\"" ) > 0 );

		// Mode 0 edits the charge types table. uid=0 makes Fees a top-level entry, and type=1 is
		// stored with it.
		ok( "module=admin&action=updateDirectoryItem&mode=0&id=new&title=Fees&type=1&uid=0" );
		// Late gets the id of Fees as its uid, so it is filed under Fees.
		ok( "module=admin&action=updateDirectoryItem&mode=0&id=new&title=Late&uid=" + value( "SELECT id FROM contract_charge_types WHERE title='Fees'" ) );
		String reply = ok( "module=admin&action=listDirectory&mode=0" );
		// (?s) lets . cross line breaks. The pattern requires the item for Late to start right
		// after the opening tag of Fees, so Late must be nested directly inside Fees.
		assertTrue( reply, reply.matches( "(?s).*title=\"Fees\" type=\"1\"><item edit=\"0\" id=\"\\d+\" title=\"Late\".*" ) );
		// Mode 2 works on the firm table, as the lookup by title on the next line shows.
		ok( "module=admin&action=updateDirectoryItem&mode=2&id=new&title=Firm1" );
		String firm = value( "SELECT id FROM firm WHERE title='Firm1'" );
		ok( "module=admin&action=deleteDirectoryItem&mode=2&id=" + firm );
		assertNull( value( "SELECT id FROM firm WHERE title='Firm1'" ) );

		// pairsFromTable works on the table named in the query. command=add inserts a row and the
		// reply already holds its new id, rename changes the title, and a call with no command
		// lists id and value pairs.
		reply = ok( "module=admin&action=pairsFromTable&table=firm&command=add&title=Firm2" );
		String id = value( "SELECT id FROM firm WHERE title='Firm2'" );
		assertTrue( reply, reply.indexOf( "id=\"" + id + "\"" ) > 0 );
		ok( "module=admin&action=pairsFromTable&table=firm&command=rename&id=" + id + "&title=Firm3" );
		assertTrue( ok( "module=admin&action=pairsFromTable&table=firm" ).indexOf( "value=\"Firm3\"" ) > 0 );
	}

	/** A house's edit rewrites the addresses of the contracts at it; a house in use is not deleted. */
	@Test
	public void addressHouses() throws Exception
	{
		// Mode 5 fills address_city and mode 7 fills address_street, going by the tables queried
		// next.
		ok( "module=admin&action=updateDirectoryItem&mode=5&id=new&title=Town" );
		ok( "module=admin&action=updateDirectoryItem&mode=7&id=new&title=Main" );
		String street = "&cityid=" + value( "SELECT id FROM address_city WHERE title='Town'" )
				+ "&streetid=" + value( "SELECT id FROM address_street WHERE title='Main'" );
		// The area and quarter ids of 0 are sent explicitly here. The later edit leaves them out.
		String place = street + "&areaid=0&quarterid=0";
		// dt is sent as dd.MM.yyyy and comes back in the same form as f9 of the house list.
		ok( "module=admin&action=updateAddressHouse&id=new&house=5&dt=01.02.2024" + place );
		String hid = value( "SELECT id FROM address_house WHERE house=5" );
		assertTrue( ok( "module=admin&action=getAddressInfo" ).indexOf( "title=\"Town\"" ) > 0 );
		String reply = ok( "module=admin&action=getAddressHouse" );
		assertTrue( reply, reply.indexOf( "f2=\"Town\"" ) > 0 && reply.indexOf( "f9=\"01.02.2024\"" ) > 0 );

		// A contract address row that points at the house, with entrance 1, floor 2 and flat 3,
		// puts the house in use.
		update( "INSERT INTO contract_parameter_type_2 ( cid, pid, hid, pod, floor, flat ) VALUES ( 1, 1, " + hid + ", 1, 2, 3 )" );
		// an edit that names no area and quarter puts the house at the unnamed ones
		ok( "module=admin&action=updateAddressHouse&id=" + hid + "&house=7&frac=a" + street );
		// The stored text is rebuilt from the new house data in this order: an empty first field,
		// the city, the unnamed area and quarter, the street, house 7 and fraction a. The row's
		// own entrance, floor and flat follow.
		assertEquals( ",Town,Не указан,Не указан,Main,д. 7,др. a,подъезд 1,этаж 2,кв. 3", value( "SELECT address FROM contract_parameter_type_2 WHERE hid=" + hid ) );
		// allRecord="1" means exactly one house matches house 7, fraction a, and area and quarter
		// 0.
		assertTrue( ok( "module=admin&action=filterAddressHouse&house=7&frac=a" + place ).indexOf( "allRecord=\"1\"" ) > 0 );
		// The delete answers with an error while the contract row still refers to the house. Once
		// that row is gone, the same call removes the house.
		assertTrue( TestServer.admin( "module=admin&action=deleteAddressHouse&id=" + hid ).indexOf( "status=\"error\"" ) > 0 );
		update( "DELETE FROM contract_parameter_type_2 WHERE hid=" + hid );
		ok( "module=admin&action=deleteAddressHouse&id=" + hid );
		assertNull( value( "SELECT id FROM address_house WHERE id=" + hid ) );
	}

	@Test
	public void contractParameters() throws Exception
	{
		// pt sets the parameter type. Home is type 2, while Phone and Fax are type 1, and they are
		// created in the order Home, Phone, Fax.
		ok( "module=admin&action=updateContractParameter&id=new&pt=2&title=Home" );
		ok( "module=admin&action=updateContractParameter&id=new&pt=1&title=Phone" );
		ok( "module=admin&action=updateContractParameter&id=new&pt=1&title=Fax" );
		String phone = value( "SELECT id FROM contract_parameters_pref WHERE title='Phone'" );
		String fax = value( "SELECT id FROM contract_parameters_pref WHERE title='Fax'" );
		// parameters of every type share one order
		ok( "module=admin&action=moveUp&id=" + fax );
		// The two moves take Fax past Phone and then past Home, giving Fax, Home, Phone. If types
		// were sorted apart, Home could not sit between the two type-1 entries.
		ok( "module=admin&action=moveUp&id=" + fax );
		String reply = ok( "module=admin&action=contractParameters" );
		assertTrue( reply, reply.indexOf( "f2=\"Fax\"" ) < reply.indexOf( "f2=\"Home\"" ) && reply.indexOf( "f2=\"Home\"" ) < reply.indexOf( "f2=\"Phone\"" ) );
		ok( "module=admin&action=deleteContractParameter&id=" + value( "SELECT id FROM contract_parameters_pref WHERE title='Home'" ) );
		// After Home is deleted, Fax still reads back with type 1 and its title.
		assertTrue( ok( "module=admin&action=contractParameter&id=" + fax ).indexOf( "pt=\"1\" title=\"Fax\"" ) > 0 );

		// Mode 3 creates a parameter group, which is stored in contract_parameter_group_name.
		ok( "module=admin&action=updateDirectoryItem&mode=3&id=new&title=Contacts" );
		String gid = value( "SELECT id FROM contract_parameter_group_name WHERE title='Contacts'" );
		// buf_pid and buf_en are paired by position, so Phone is stored enabled (1) and Fax
		// disabled (0). Mode 4 of listDirectory then lists the group's members with the id as f0
		// and the flag as f1.
		ok( "module=admin&action=updateContractParamGroup&gid=" + gid + "&buf_pid=" + phone + "," + fax + "&buf_en=1,0" );
		reply = ok( "module=admin&action=listDirectory&mode=4&id=" + gid );
		assertTrue( reply, reply.indexOf( "f0=\"" + phone + "\" f1=\"true\"" ) > 0 && reply.indexOf( "f0=\"" + fax + "\" f1=\"false\"" ) > 0 );
		// Fax can be deleted even though it still belongs to the group.
		ok( "module=admin&action=deleteContractParameter&id=" + fax );
		assertNull( value( "SELECT id FROM contract_parameters_pref WHERE id=" + fax ) );
	}

	@Test
	public void scheduledTasks() throws Exception
	{
		// min, hh and dw take list and range text such as 1-3,5. params holds a%0Ab, which is two
		// lines joined by an encoded line feed.
		ok( "module=admin&action=updateScheduledTask&id=new&min=0,30&hh=1-3,5&dw=2&class_id=1&status=1&params=a%0Ab&comment=sched" );
		String id = value( "SELECT id FROM scheduled_tasks WHERE comment='sched'" );
		// Minutes and hours are stored as bit masks. Minutes 0 and 30 give 2^0 + 2^30 =
		// 1073741825, and hours 1, 2, 3 and 5 give 2 + 4 + 8 + 32 = 46.
		assertEquals( "1073741825 46 2", value( "SELECT concat( min, ' ', hh, ' ', dw ) FROM scheduled_tasks WHERE id=" + id ) );
		String reply = ok( "module=admin&action=getScheduledTaskInfo&list=1&id=" + id );
		// The info reply turns the masks back into the text 1-3,5 and 0,30, and returns each
		// params line as its own row element.
		assertTrue( reply, reply.indexOf( "hh=\"1-3,5\"" ) > 0 && reply.indexOf( "min=\"0,30\"" ) > 0 && reply.indexOf( "<row>a</row><row>b</row>" ) > 0 );
		assertTrue( ok( "module=admin&action=showScheduledTask" ).indexOf( "f0=\"" + id + "\"" ) > 0 );
		ok( "module=admin&action=deleteScheduledTask&id=" + id );
		assertNull( value( "SELECT id FROM scheduled_tasks WHERE id=" + id ) );
	}

	@Test
	public void queryLog() throws Exception
	{
		// note is an extra parameter for userInfo. It is sent so that this log entry can be
		// recognised below.
		ok( "module=admin&action=userInfo&id=1&note=logged" );
		// The search below covers today only, using the dd.MM.yyyy form the server takes.
		String today = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
		String actions = value( "SELECT id FROM user_module_action WHERE module='admin' AND action='userInfo'" );
		assertTrue( ok( "module=admin&action=logViewer" ).indexOf( "act=\"userInfo\"" ) > 0 );
		// actionList takes user_module_action ids. The reply shows the logged parameters as name
		// => value and the action as module + action in f5.
		String reply = ok( "module=admin&action=findQueryLog&userId=1&date1=" + today + "&date2=" + today + "&actionList=" + actions );
		assertTrue( reply, reply.indexOf( "note => logged" ) > 0 && reply.indexOf( "f5=\"admin + userInfo\"" ) > 0 );
	}

	/** The close date needs the operation's key; the menu puts each module in place of its placeholder. */
	@Test
	public void closedPeriodAndMenu() throws Exception
	{
		// A wrong key gives an error status.
		assertTrue( TestServer.admin( "module=admin&action=updateCloseDate&key=x&date=31.01.2024" ).indexOf( "status=\"error\"" ) > 0 );
		// %3C and %3E are the URL encodings of < and >.
		ok( "module=admin&action=updateCloseDate&key=%3CCLOSE_DATE_KEY%3E&date=31.01.2024" );
		try
		{
			assertTrue( ok( "module=admin&action=parameters" ).indexOf( "value=\"31.01.2024\"" ) > 0 );
			// Adds a module row with package_client client.menu and name menu, so the menu reply
			// should hold its actions under client.menu.
			update( "INSERT INTO module ( title, package_client, package_server, name ) VALUES ( 'Menu module', 'client.menu', 'server.menu', 'menu' )" );
			String reply = ok( "module=admin&action=menuAndToolBar" );
			// The reply must keep no <modules element, which shows the placeholder was replaced.
			// The two client.menu class names show that the new module filled it in.
			assertTrue( reply, reply.indexOf( "date=\"31.01.2024\"" ) > 0 && reply.indexOf( "<toolBar>" ) > 0 && reply.indexOf( "<modules" ) < 0
					&& reply.indexOf( "className=\"client.menu.ActionServiceConfig\"" ) > 0 && reply.indexOf( "className=\"client.menu.ActionServiceReport\"" ) > 0 );
		}
		finally
		{
			// Whatever the assertions did, the date goes back to 01.01.2000 and the menu module is
			// removed, so later tests don't find dates up to 31.01.2024 closed.
			ok( "module=admin&action=updateCloseDate&key=%3CCLOSE_DATE_KEY%3E&date=01.01.2000" );
			update( "DELETE FROM module WHERE name='menu'" );
		}
	}
}
