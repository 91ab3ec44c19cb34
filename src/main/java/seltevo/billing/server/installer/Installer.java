/*
 * Registers a module from its zip archive, all within the constructor. The script is read whole
 * into three collections, then written out in a fixed order: the module row, the missing actions,
 * then each call. An exception at any step stops the steps after it and is only printed, and the
 * pooled connection is handed back in the finally block.
 */
package seltevo.billing.server.installer;

import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.ZipUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Установщик модуля. Установочный скрипт - файл install.txt внутри zip (Cp1251), в каждой строке
 * поля через табуляцию: "name|title|version|pack_server|pack_client значение" (installed_modules,
 * без pack_client - 'none'), "action действие описание" (user_module_action, type=2),
 * "call класс путь" (InstallationCall с файлом внутри zip, по порядку строк).
 */
public class Installer {

	public Installer(File zipFile) {
		SetupData setup = new SetupData("data.data");
		Connection con = setup.getDBConnectionFromPool();
		Hashtable module = new Hashtable();
		Vector actions = new Vector(), calls = new Vector();
		try {
			byte[] script = new ZipUtils(new FileInputStream(zipFile)).getEntry("install.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(script), "Cp1251"));
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, "\t");
				// Lines with fewer than two fields, blank ones included, are skipped.
				if (st.countTokens() < 2) continue;
				String key = st.nextToken();
				// Fields action, view, View give args {view, View}; a two-field line gets "" as
				// its second value.
				String[] args = { st.nextToken(), st.hasMoreTokens() ? st.nextToken() : "" };
				// Module keys keep only args[0], and a repeated key keeps its last value; actions
				// and calls keep every line in script order.
				if ("action".equals(key)) actions.add(args);
				else if ("call".equals(key)) calls.add(args);
				else module.put(key, args[0]);
			}
			String name = (String)module.get("name");
			// Deleting and then inserting means a reinstall replaces the module row instead of
			// adding a second one.
			PreparedStatement ps = con.prepareStatement("DELETE FROM installed_modules WHERE name=?");
			ps.setString(1, name);
			ps.executeUpdate();
			ps = con.prepareStatement("INSERT INTO installed_modules (name, title, pack_client, pack_server, version, type) VALUES (?, ?, ?, ?, ?, 'module')");
			ps.setString(1, name);
			ps.setString(2, (String)module.get("title"));
			ps.setString(3, module.containsKey("pack_client") ? (String)module.get("pack_client") : "none");
			ps.setString(4, (String)module.get("pack_server"));
			ps.setString(5, (String)module.get("version"));
			ps.executeUpdate();
			System.out.println("Module " + name + " registered.");

			// an action already registered keeps its id, so the rights given on it stay
			PreparedStatement psSelect = con.prepareStatement("SELECT id FROM user_module_action WHERE module=? AND action=?");
			ps = con.prepareStatement("INSERT INTO user_module_action (module, action, description, type) VALUES (?, ?, ?, 2)");
			for (int i = 0; i < actions.size(); i++) {
				String[] action = (String[])actions.get(i);
				psSelect.setString(1, name);
				psSelect.setString(2, action[0]);
				// The description of an existing action is not updated either.
				if (psSelect.executeQuery().next()) continue;
				ps.setString(1, name);
				ps.setString(2, action[0]);
				ps.setString(3, action[1]);
				ps.executeUpdate();
			}

			for (int i = 0; i < calls.size(); i++) {
				String[] call = (String[])calls.get(i);
				// The class needs a public no-argument constructor and must implement
				// InstallationCall, or the catch ends the loop; a false result only prints failed,
				// and the next call still runs.
				boolean done = ((InstallationCall)Class.forName(call[0]).newInstance()).call(setup, zipFile, call[1]);
				System.out.println(call[0] + " " + call[1] + (done ? " - done." : " - failed!"));
			}
		} catch (Exception ex) {
			System.out.println("Error in install: " + ex);
		} finally {
			setup.returnConToPool(con);
		}
	}

}
