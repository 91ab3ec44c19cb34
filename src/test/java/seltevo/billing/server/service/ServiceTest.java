/*
 * Exercises module=service actions on modules, module configs, services and the error journal.
 * Each test works on rows it inserts itself or on its own mid, 77 or 78. ok, update and value go
 * through TestServer; admin is used where a refusal must be read.
 */
package seltevo.billing.server.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestServer.ok;
import static seltevo.billing.server.TestServer.update;
import static seltevo.billing.server.TestServer.value;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.TestServer;

public class ServiceTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	/** A module is made from an installed one; a module with services is not deleted. */
	@Test
	public void modules() throws Exception
	{
		// The columns are, in order: name, title, pack_client, pack_server, version and type.
		// pack_server points at the news package.
		update( "INSERT INTO installed_modules VALUES ( 'dial', 'Dial', 'client.dial', 'seltevo.billing.server.news', '1.0', 'module' )" );
		ok( "module=service&action=updateModule&id=new&baseModule=dial&title=Dialup" );
		// The new module takes its name from baseModule.
		String mid = value( "SELECT id FROM module WHERE name='dial'" );
		assertTrue( ok( "module=service&action=modules&name=dial" ).indexOf( "title=\"Dialup\"" ) > 0 );
		// The module's package_server comes from the installed base module.
		assertTrue( ok( "module=service&action=module&id=" + mid ).indexOf( "package_server=\"seltevo.billing.server.news\"" ) > 0 );
		// f0 is the module id, f1 its own title and f2 the title of the installed base module.
		assertTrue( ok( "module=service&action=getModules" ).indexOf( "f0=\"" + mid + "\" f1=\"Dialup\" f2=\"Dial\"" ) > 0 );
		assertTrue( ok( "module=service&action=getModuleInfo&id=" + mid ).indexOf( "base_name=\"dial\"" ) > 0 );
		assertTrue( ok( "module=installer&action=getInstalledModules" ).indexOf( "name=\"dial\"" ) > 0 );
		ok( "module=service&action=updateService&id=new&title=Internet&mid=" + mid );
		// The delete is refused while the module still has a service; the reply contains this
		// phrase.
		assertTrue( TestServer.admin( "module=service&action=deleteModule&id=" + mid ).indexOf( "содержащий услуги" ) > 0 );
		// Once its service is deleted, the module itself can be deleted.
		ok( "module=service&action=deleteService&id=" + value( "SELECT id FROM service WHERE mid=" + mid ) );
		ok( "module=service&action=deleteModule&id=" + mid );
		assertNull( value( "SELECT id FROM module WHERE id=" + mid ) );
	}

	@Test
	public void configs() throws Exception
	{
		// config is "a=1", LF, "b=2"; the reply carries the new config id and the user admin.
		String reply = ok( "module=service&action=updateModuleConfig&mid=77&title=main&config=a%3D1%0Ab%3D2" );
		String id = value( "SELECT id FROM module_config WHERE mid=77" );
		assertTrue( reply, reply.indexOf( "id=\"" + id + "\"" ) > 0 && reply.indexOf( "user=\"admin\"" ) > 0 );
		ok( "module=service&action=setModuleConfig&mid=77&config_id=" + id );
		reply = ok( "module=service&action=moduleInfo&mid=77" );
		assertTrue( reply, reply.indexOf( "config_id=\"" + id + "\"" ) > 0 && reply.indexOf( "f4=\"admin\"" ) > 0 );
		// Each line of the stored config comes back as a row element.
		assertTrue( ok( "module=service&action=getModuleConfig&mid=77&config_id=" + id ).indexOf( "<row>a=1</row><row>b=2</row>" ) > 0 );
		ok( "module=service&action=deleteModuleConfig&mid=77&config_id=" + id );
		assertNull( value( "SELECT id FROM module_config WHERE mid=77" ) );
	}

	@Test
	public void services() throws Exception
	{
		ok( "module=service&action=updateService&id=new&title=Mail&mid=78" );
		String id = value( "SELECT id FROM service WHERE mid=78" );
		// The copy gives mid 78 a second service, so the list shows a row after the Mail row.
		ok( "module=service&action=copyService&id=" + id );
		assertTrue( ok( "module=service&action=getServices&mid=78" ).indexOf( "f1=\"Mail\"/><row" ) > 0 );
		// "+" decodes to a single space. After that, the service reports the name "не
		// определенно".
		ok( "module=service&action=updateService&id=" + id + "&title=+&mid=78" );
		assertTrue( ok( "module=service&action=service&id=" + id ).indexOf( "name=\"не определенно\"" ) > 0 );
		// The copy kept the title Mail, so the service list still shows it.
		assertTrue( ok( "module=service&action=getServiceList&mid=78" ).indexOf( "title=\"Mail\"" ) > 0 );
		ok( "module=service&action=deleteService&id=" + id );
		assertNull( value( "SELECT id FROM service WHERE id=" + id ) );
	}

	/** The general journal (mid 0) reads contract_error, where DataProcess writes; pages count from 1. */
	@Test
	public void errorLog() throws Exception
	{
		assertTrue( ok( "module=service&action=errorLogList" ).indexOf( "title=\"Общий журнал\"" ) > 0 );
		// CURDATE puts the row on the current day, which the journal lists; hh is 5.
		update( "INSERT INTO contract_error ( dt, hh, cid, msg_title, msg_data ) VALUES ( CURDATE(), 5, 1, 'Bad', 'details' )" );
		String id = value( "SELECT id FROM contract_error WHERE msg_title='Bad'" );
		String reply = ok( "module=service&action=errorLogList&mid=0" );
		assertTrue( reply, reply.indexOf( "hh=\"5\" id=\"" + id + "\" title=\"Bad\"" ) > 0 );
		assertTrue( ok( "module=service&action=errorLogMsg&mid=0&id=" + id ).indexOf( "<message>details</message>" ) > 0 );
	}
}
