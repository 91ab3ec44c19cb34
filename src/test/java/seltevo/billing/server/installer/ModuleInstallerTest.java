/*
 * Builds a module zip whose install.txt holds tab-separated key and value lines, installs it
 * through ModuleInstaller.main, and checks the installed_modules and scheduled_class rows and the
 * installer and admin replies that follow. TestServer.start runs once before the test, so value
 * and ok can reach the database and the actions.
 */
package seltevo.billing.server.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestServer.ok;
import static seltevo.billing.server.TestServer.value;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.TestServer;

public class ModuleInstallerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	/** The zip's install.txt registers the module and its action and runs AddSchedulerTasks on tasks.txt. */
	@Test
	public void installsAModuleZip() throws Exception
	{
		// The zip is written under target so ModuleInstaller.main can open it by that path.
		ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( "target/phone_1.0.zip" ) );
		zip.putNextEntry( new ZipEntry( "install.txt" ) );
		// Each line is a key, a tab and its values; the call line names a class and gives it
		// tasks.txt as its argument. It is encoded as Cp1251, like tasks.txt.
		zip.write( ( "name\tphone\ntitle\tPhone\nversion\t1.0\npack_server\tsrv.phone\npack_client\tcli.phone\n"
				+ "action\tcalls\tCall list\ncall\tseltevo.billing.server.installer.AddSchedulerTasks\ttasks.txt\n" ).getBytes( "Cp1251" ) );
		zip.putNextEntry( new ZipEntry( "tasks.txt" ) );
		// Cp1251 keeps the Cyrillic title intact, so it matches the title read back from
		// scheduled_class below.
		zip.write( "srv.phone.Rating\tСчет звонков\n".getBytes( "Cp1251" ) );
		// Closing writes the zip's central directory, which must happen before main reads the
		// file.
		zip.close();
		ModuleInstaller.main( new String[] { "target/phone_1.0.zip" } );
		// concat_ws joins the columns with single spaces. The type "module" is not given anywhere
		// in install.txt.
		assertEquals( "Phone cli.phone srv.phone 1.0 module", value( "SELECT concat_ws( ' ', title, pack_client, pack_server, version, type ) FROM installed_modules WHERE name='phone'" ) );
		assertEquals( "Счет звонков", value( "SELECT title FROM scheduled_class WHERE class='srv.phone.Rating'" ) );
		assertTrue( ok( "module=installer&action=getInstalledModules" ).indexOf( "name=\"phone\"" ) > 0 );
		// Group 1's action tree now lists the module, with an item for its calls action.
		assertTrue( ok( "module=admin&action=getGroupActions&gid=1" ).indexOf( "<module name=\"phone\" title=\"Phone\"><item id=\"" ) > 0 );
	}
}
