/*
 * Deletes contracts together with the rows that refer to them, optionally writing each one to a
 * zip archive first, and can later put an archived contract back. The constructor loads two lookup
 * maps from the module and service tables. Deletion and serialization use these maps to find which
 * module packages own a contract's services, load each package's Module class reflectively, and
 * let it delete or serialize its own data. Statements are prepared once per query text and reused
 * on the shared connection. Restoring reads the archive XML back and inserts each element as a row
 * into the table it names.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;
import seltevo.billing.server.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
* Реализует удаление всех признаков абонента.
* 
*/
public class ContractRemover {
	private SetupData setup;
	private Connection con;
	/**
	 * Maps a module id to that module's package_server value, which is used to build the class
	 * name of the module's Module class.
	 */
	private HashMap modulesPackages=new HashMap();
	/**
	 * Maps a service id, kept as a String, to the id of the module it belongs to; the keys are
	 * strings because serializeContract looks them up with sid values read back as strings.
	 */
	private HashMap serviceModules=new HashMap();
	/**
	 * Maps query text to its prepared statement; getPS fills it so each distinct query is prepared
	 * once on con.
	 */
	private HashMap preparedStatments=new HashMap();
	private ContractUtils _cu;
	
	public ContractRemover(SetupData setup,Connection con) {
		super();
		this.setup=setup;
		this.con=con;
		// Runs after con is set because the lookups go through getPS, which prepares on con. A
		// failure here only prints a stack trace and leaves the maps partly or wholly empty, so
		// later module lookups find nothing.
		initServerPackages();
		_cu=new ContractUtils(con);
	}

	/** 
	* Заполняет хешмап пакетов и хешмап соответствия услуг пакетам
	*/
	private void initServerPackages()
	{
		try {
			String query="SELECT id, package_server, title FROM module";
			PreparedStatement ps=getPS(query);
			ResultSet rs=ps.executeQuery();
			while (rs.next()) {
				Integer key=new Integer(rs.getInt(1));
				modulesPackages.put(key, rs.getString(2));
			}
			query="SELECT id, mid FROM service";
			rs=getPS(query).executeQuery();
			while (rs.next()) {
				serviceModules.put(rs.getString(1), new Integer(rs.getInt(2)));
			}		
		} catch (Exception ex) {
			ex.printStackTrace();		
		}
	}

	/** 
	* Осуществляет удаление переданных контрактов
	* @param cids - вектор кодов контрактов для удаления.
	* @param save - флаг сохранения удаляемых контракров. Если  = true ----> данные контрактов будут сохранены 
	*/
	public String removeContracts(Vector cids,boolean save)
	{
		StringBuffer result=new StringBuffer();
		int size=cids.size();
		for (int i=0;i<size;++i) {
			// Elements that are not Integer are skipped without a message.
			if (cids.elementAt(i) instanceof Integer) {
				Integer cid=(Integer)cids.elementAt(i);
				boolean delete=true;
				if (save) {
					// When saving fails, the contract is left in place and nothing is added to the
					// result text.
					delete=saveContract(cid.intValue());
				}
				if (delete) {
					String msg=deleteContract(cid.intValue());
					// The result lists only contracts whose deleteContract returned a non-empty
					// message. For cids [5, 7] where 7 fails with a message, the result is
					// "Контракт с id=7 не удален!\n"; it is empty when all succeed.
					if (msg!=null && msg.length()>0) {
						result.append("Контракт с id="+cid.intValue()+" не удален!\n");
					}
				}
			}
		}
		return result.toString();
	}
	

	
	/**
	 * Looks up the query in preparedStatments and otherwise prepares a new statement on con and
	 * keeps it there.
	 * Returns null if preparing fails, so callers then throw a NullPointerException, which their
	 * own catch blocks handle.
	 */
	private PreparedStatement getPS(String query)
	{
		PreparedStatement ps=null;
		ps=(PreparedStatement)preparedStatments.get(query);
		if (ps==null) {
			try {
				ps=con.prepareStatement(query);
				preparedStatments.put(query, ps);
			} catch (Exception ex) {
				ex.printStackTrace();		
			}
		}
		return ps;
	}
	
	
	public String deleteContract(int cid)
	{
		String query=null;
		PreparedStatement ps=null;
		try {
			executeDelete("DELETE FROM contract WHERE id=?",cid);
			//Удалим контракт в модулях
			HashSet usingModules=new HashSet();
			
			// Reads the contract's services before contract_service is cleared below, since these
			// rows are the only link from the contract to its modules. The set keeps each module
			// id once, however many services point to it.
			query="SELECT t2.mid FROM contract_service AS t1, service AS t2 WHERE t1.sid=t2.id AND t1.cid=?";
			ps=getPS(query);
			ps.setInt(1, cid);
			ResultSet rs=ps.executeQuery();
			while (rs.next()) {
				usingModules.add(new Integer(rs.getInt(1)));
			}
			for (Iterator iter = usingModules.iterator(); iter.hasNext();) {
				Integer mid = (Integer) iter.next();
				// A module id missing from modulesPackages gives a null package, which getModule
				// turns into a failed lookup and a null result, so that module is skipped.
				ApplicationModule am=getModule((String)modulesPackages.get(mid));
				if (am!=null) {
					am.deleteContract(cid,mid);
				}
			}
			
			// An exception at any step stops the remaining deletes and its message is returned;
			// null means every step ran.
			executeDelete("DELETE FROM contract_service WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_payment WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_charge WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_tariff WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_balance WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_account WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_parameter_type_1 WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_parameter_type_2 WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_parameter_type_3 WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_status WHERE cid=?",cid);
			executeDelete("DELETE FROM contract_status_log WHERE cid=?",cid);
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();		
			return ex.getMessage();
		}
	}

	/**
	 * Every query passed here has exactly one parameter, the contract id.
	 */
	private void executeDelete(String query, int cid) throws SQLException{
		PreparedStatement ps;
		ps=getPS(query);
		ps.setInt(1, cid);
		ps.executeUpdate();
	}
	
	private boolean serializeContract(org.w3c.dom.Document doc,int cid) 
	{
		boolean result=false;
		String query=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			String cidStr=String.valueOf(cid);
			// Builds one tables element as the document root; each Utils.addItemsFromRS call adds
			// the rows of one table whose key column matches the contract id.
			Element tables=doc.createElement("tables");
			doc.appendChild(tables);
			Utils.addItemsFromRS(con, tables, "contract", "id", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_account", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_balance", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_payment", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_charge", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_parameter_type_1", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_parameter_type_2", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_parameter_type_3", "cid", cidStr, null);
			Utils.addItemsFromRS(con, tables, "contract_tariff", "cid", cidStr, null);
			// Only this call asks for the sid column, and the Vector it returns is read below as
			// the contract's service ids in string form.
			Vector sids=Utils.addItemsFromRS(con, tables, "contract_service", "cid", cidStr, "sid");

			//service modules data serialize
			HashSet savedMids=new HashSet();
			int size=sids.size();
			for (int i=0;i<size;++i) {
				String sid=(String)sids.get(i);
				Integer mid=(Integer)serviceModules.get(sid);
				// savedMids makes each module serialize the contract once: services "3" and "4"
				// both mapped to module 2 lead to a single call for module 2. Services with no
				// module entry are skipped.
				if (mid!=null && !savedMids.contains(mid)) {
					String packageServer=(String)modulesPackages.get(mid);
					if (packageServer!=null) {
						ApplicationModule am=getModule(packageServer);
						if (am!=null) {
							am.serializeContract(cid,mid,tables);
						}
					}
					savedMids.add(mid);
				}
			}

			// Reached only when every step above ran without an exception; a module that cannot be
			// loaded is skipped and does not make the result false.
			result=true;
		} catch (Exception ex) {
			ex.printStackTrace();		
		}
		return result;
	}

	/** 
	* Возвращает нужный модуль
	* @param packageServer пакет серверной части модуля
	*/
	private ApplicationModule getModule(String packageServer)
	{
		ApplicationModule result=null;
		try {
			// A new module instance is created and initialised on con at every call; packageServer
			// "a.b" loads class a.b.Module. Any failure, including a null package that yields
			// "null.Module", prints a stack trace and returns null.
			result=(ApplicationModule)Class.forName(packageServer+".Module").newInstance();
			result.init(con);
		} catch (Exception ex) {
			ex.printStackTrace();		
		}
		return result;
	}
	
	/** 
	* Сохраняет данные абонента и других записей в базе в zip архив
	* @param cid ID абонента которого нужно сохранить
	*/
	private boolean saveContract(int cid)
	{
		StringWriter sw=new StringWriter();
		org.w3c.dom.Document doc=Utils.newDoc();
		boolean result=serializeContract(doc,cid);
		if (result) {
			Utils.serializeDoc(doc,sw);
			// The temporary directory path is passed as the default for contract.archive.path.
			String archPath=setup.getFolderPathParam("contract.archive.path",setup.getTempDirPath());
			if (archPath!=null) {
				try {
					String title=_cu.getContractTitle(cid,true);
					// The name is joined straight onto archPath, so cid 12 with title "A-1" gives
					// archPath + "12$A-1.zip"; the file lands inside the folder only if archPath
					// ends with a separator.
					FileOutputStream fos = new FileOutputStream(archPath+cid+'$'+title+".zip");
					ZipOutputStream zos = new ZipOutputStream(fos);
					zos.putNextEntry(new ZipEntry("archive.xml"));
					// The XML is stored as the single entry archive.xml, encoded as Cp1251.
					zos.write(sw.toString().getBytes("Cp1251"));
					zos.closeEntry();
					zos.close();
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();		
					// Any write failure returns false, so removeContracts keeps the contract.
					result=false;
				} 
			} else {
				result=false;
			}
		}
		return result;
	}
	

	/**
	* Возвращает вектор архивов с абонентами для удаления
	*/
	public Vector getContractsFromArchive()
	{
		Vector result=new Vector();
		String archPath=setup.getFolderPathParam("contract.archive.path", setup.getTempDirPath());
		File fl=new File(archPath);
		if (fl.exists() && fl.isDirectory()) {
			// Every entry in the folder is returned as a File, with no filtering by name or type.
			File[] list=fl.listFiles();
			int size=list.length;
			for (int i = 0;i<size; i++) {
				File arch=list[i];
				result.add(arch);
			}
		} else {
			// A missing folder only prints a message and returns an empty Vector.
			System.err.println("No folder "+archPath+" find!");
		}
		return result;
	}
	
	public String restoreContract(String fileName)
	{
		// Null means the restore fully succeeded; any text is an error description.
		String result=null;
		String archPath=setup.getFolderPathParam("contract.archive.path", setup.getTempDirPath());
		File fl=new File(archPath);
		if (fl.exists() && fl.isDirectory()) {
			try {
				File zipFile=new File(archPath+fileName);
				// fileName is appended to archPath, and the result must resolve canonically to a
				// path under the archive folder, so a name such as "../x.zip" gets the not-found
				// message.
				if (isInsideFolder(fl, zipFile) && zipFile.exists()) {
					FileInputStream fis=new FileInputStream(zipFile);
					ZipUtils zu=new ZipUtils(fis);
					byte[] xml=zu.getEntry(null);
					if (xml!=null) {
						Document doc=Utils.getDocumentBuilder().parse(new ByteArrayInputStream(xml));
						Element tables=doc.getDocumentElement();
						NodeList childs=tables.getChildNodes();
						int size=childs.getLength();
						for (int i=0;i<size;++i) {
							Node node=childs.item(i);
							// Each child element of the root is one row and is inserted
							// separately; a failed row adds its table name to result, and the loop
							// goes on with the next row.
							if (node instanceof Element) {
								try {
									insertElementToBase((Element)node);
								} catch (Exception ex2) {
									ex2.printStackTrace();		
									result=(result==null?"":result)+"\nОшибка вставки данных в таблицу:"+node.getNodeName();
								}
							}
						}
					} else {
						result="XML is Null!!";
					}	
					fis.close();
					// The archive is deleted only when every row went in and no other error
					// occurred; otherwise it stays in the folder.
					if (result==null) {
						if (!zipFile.delete()) {
							result="Archive delete error!";
						}
					}
				} else {
					result="Не найден файл:"+archPath+fileName;
				}
			} catch (Exception ex) {
				ex.printStackTrace();		
				result=ex.getMessage();
			} 				

		} else {
			result="No folder "+archPath+" find!";
		}
		return result;	
	}

	private boolean isInsideFolder(File folder, File file) throws IOException
	{
		// The trailing separator makes the prefix test match whole folder names: for folder
		// /data/arch the base is "/data/arch/", so /data/arch2/x.zip does not start with it.
		String base=folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base=base+File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void insertElementToBase(Element el) throws SQLException
	{
		String tableName=el.getNodeName();
		// Elements that name a table which does not exist are skipped without an error.
		if (Utils.tableExists(con, tableName)) {
			StringBuffer query=new StringBuffer("INSERT INTO ");
			query.append(tableName);
			StringBuffer columns=new StringBuffer();
			StringBuffer values=new StringBuffer();
			NamedNodeMap attrs=el.getAttributes();
			int size=attrs.getLength();
			// Both loops walk attrs in the same order, so the i-th column lines up with the i-th
			// placeholder; attributes a and b give "INSERT INTO t ( a,b )  VALUES(? ,? )".
			for (int i=0;i<size;++i) {
				Node node=attrs.item(i);
				String col=node.getNodeName();
				columns.append(col);
				if (i<size-1) {
					columns.append(",");
				}
				values.append("? ");
				if (i<size-1) {
					values.append(",");
				}
			}
			query.append(" ( ");
			query.append(columns);
			query.append(" ) ");
			query.append(" VALUES(");
			query.append(values);
			query.append(")");
			// values are bound as parameters, not concatenated into the query
			PreparedStatement ps=con.prepareStatement(query.toString());
			for (int i=0;i<size;++i) {
				ps.setString(i+1, attrs.item(i).getNodeValue());
			}
			ps.executeUpdate();
		}
		
	}
	
	/**
	 * Removes one fixed contract with saving enabled, using the settings file data.data.
	 */
	public static void main(String args[]) 
	{
		seltevo.billing.server.util.SetupData setup=new seltevo.billing.server.util.SetupData("data.data");
		ContractRemover cr=new ContractRemover(setup,setup.getDBConnectionFromPool());
		Vector cids=new Vector();
		cids.add(new Integer(2241));
		cr.removeContracts(cids, true);
	}	

}
