package seltevo.billing.server;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Базовый класс модулей
 */
public abstract class ModuleBase implements ApplicationModule
{
  /** Коннекшин транзакции */
  protected Connection con= null;
  
  /** Текущий запрос */
  protected String query= null;
  
  /**
   * Метод возвращает имя XSLT файла.
   * 
   * Данный метод возвращает корненвой XSLT файл. Он может быть переопределен в
   * дочерних классах для модулей, в случае необходимости.
   */
  public String getWebXSLT()
  { return "main.xsl";
  }

  /**
   * Метод, используемый для установки модуля в систему
   */
  public void install( Connection con, int mid ) throws SQLException
  {
  }
  
  /**
   * Метод, используемый для удаления модуля из системы
   */
  public void uninstall( Connection con, int mid ) throws SQLException
  {
  }
  
  /**
   * Метод, выполняемый при первом взаимодействии модуля с системой
   */
  public void init( Connection con ) throws SQLException
  { this.con= con;
  }
  
  /**
   * Метод сериализации договора 
   */
  public void serializeContract( int cid, int mid, Element contractNode ) throws SQLException
  {
  } 

  /**
   * Метод удаления договора
   */
  public void deleteContract( int cid, int mid ) throws SQLException
  {
  }
  
  /**
   * Метод закрытия договора
   */
  public void closeContract( int cid, int mid, java.sql.Date date ) throws SQLException
  {
  }
  
  /**
   * Метод формирования экспортного пакета для заданного клиента и модуля
   */
  public void reportData( Node reportNode, int cid, int mid, String date1, String date2 ) throws SQLException
  {
  }
  
  protected final void dropExistTable( Connection con, String tableName ) throws SQLException
  { Statement st= con.createStatement();
    st.executeUpdate( "DROP TABLE IF EXISTS " + tableName );
  }
}
