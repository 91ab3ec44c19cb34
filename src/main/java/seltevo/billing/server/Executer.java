/*
 * Serves each GET and POST by building a DOM document whose root "data" element starts with status
 * "ok". It then authenticates the user, from the session or the user table, and checks the
 * requested operation against an access tree. If both pass, it loads and runs an Action class
 * chosen from the module and action parameters, and that Action writes its result into the root.
 * The finished document goes back as XML (optionally with a stylesheet instruction), is rendered
 * to HTML through an XSLT file, or is mailed to an address given in the request. init must run
 * first, because it creates the setup data, the access tree and the set of admin actions that
 * force a rebuild of that tree; each request borrows a pooled connection and returns it in
 * finally.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Executer extends CommonExecuter
{ 
  /** Дерево доступа пользователей к операциям */
  private ATree accessTree= null;
  /** Список операций, после которых происходит пересоздание дерева доступа */
  private HashSet treeChangeActions= new HashSet();
  
  /**
   * Runs once before any request; setup is created first because every later step, including
   * setPath, reads from it, and a failure while building the access tree is only printed, leaving
   * accessTree null.
   */
  public void init()
  { setup= new SetupData( "data.data" );

    setup.setName( "Executer" );
    
    Utils.getClosePeriodDate( setup );
 
    // Sets networkaddress.cache.ttl to 3600 seconds as a JVM-wide system property.
    System.getProperties().setProperty("networkaddress.cache.ttl", "3600");
    
    /** Создание дерева доступа */
    try
    { accessTree= new ATree( setup );
    }
    catch( Exception ex )
    { ex.printStackTrace();
    }
    
    /** Формирование списка действий, после которых, нужно пересоздание дерева доступа */
    treeChangeActions.add( "UpdateChildGroups" );
    // Stored with a capital first letter, because doModule capitalises the action's first
    // character before looking it up here.
    treeChangeActions.add( "UpdateGroupActions" );
    treeChangeActions.add( "UpdateUserActionsAndGroups" );
    treeChangeActions.add( "DeleteGroup" );
    treeChangeActions.add( "DeleteUser" );

    setPath();
  }

  /**
   * Устанавливаем путь к классам в системных переменных
   */
  private void setPath()
  {
    // Builds a class path of every entry in WEB-INF/lib followed by the JVM's own class path; with
    // a.jar and b.jar under a Unix separator the value is ".../a.jar:.../b.jar:" plus
    // java.class.path.
    String pathSeparator= System.getProperty( "path.separator" );

    String path= getServletContext().getRealPath( "WEB-INF/lib" );

    StringBuffer cp= new StringBuffer();

    File fl= new File( path );

    if( fl.exists() && fl.isDirectory() )
    {
      // listFiles returns every entry in the folder, not just jar files, and all of them are
      // added.
      File[] jars= fl.listFiles();
      int size= jars.length ;
      for(int i= 0; i < size; i++ )
      {
        cp.append( jars[ i ].getAbsolutePath() );
        cp.append( pathSeparator );
      }
    }

    // The JVM class path is appended last, so entries from WEB-INF/lib come first in the search
    // order.
    cp.append( System.getProperty( "java.class.path" ) );


    // Both properties are JVM-wide system properties, so any other code in the same process that
    // reads them sees these values.
    System.setProperty( "jasper.reports.compile.class.path", cp.toString() );

    System.setProperty( "jasper.reports.compile.temp", setup.getTempDirPath() );
  }


  /**
   * GET is handled exactly like POST, so parameters may come from the query string or the body.
   */
  protected void doGet( HttpServletRequest request, HttpServletResponse response )
     throws ServletException, IOException
  { doPost( request, response );
  }

  protected void doPost( HttpServletRequest request, HttpServletResponse response )
     throws ServletException, IOException
  {
    PrintWriter out= null;

    // Stored on the request so Action classes, which receive the request in init, can reach the
    // setup and write to the response themselves.
    request.setAttribute( "setup", setup );
    request.setAttribute( "response", response );

    // A null connection is not rejected here; checkUser turns it into an error message in the
    // document.
    Connection con= setup.getDBConnectionFromPool();

    try 
    { DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
      dFactory.setNamespaceAware( true );
      DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

      Document doc= docBuilder.newDocument();

      // Status starts as "ok"; checkUser, checkPermitions and doModule overwrite it with "error"
      // or "message" when something goes wrong.
      Element rootNode= doc.createElement( "data" );
          rootNode.setAttribute( "status", "ok" );
      doc.appendChild( rootNode );


      request.setAttribute( "rootNode", rootNode );

      String contentType= request.getParameter( "contentType" );

      // Without a contentType parameter the reply is XML.
      contentType= ( contentType==null ) ? "xml" :  contentType;

      request.setAttribute( "contentType", contentType );

      /*
        В случае передачи рабочего идентификатора и прохождения аутентификации
        пытаемся выполнить запрос.
        В противном случае в файле вывода будет сообщение об ошибке
      */

      if( checkUser( request, rootNode, con ) && checkPermitions( request, rootNode, con ) )
        doModule( request, rootNode );

      // Runs whether or not the action was executed, so error documents are prepared for output
      // the same way as results.
      Utils.prepareElementToSerialize( rootNode );

      // Read back from the request attribute because an Action may have replaced it; with "binary"
      // nothing below writes to the response and out stays null.
      contentType= (String)request.getAttribute( "contentType" );

      // Base location placed in front of the file name an Action puts in the root's "xslt"
      // attribute.
      String xsltPath= setup.getFolderPathParam( "server.xslt",
                                                 "http://127.0.0.1:8080/bgbilling/xsl/" );

      StringWriter sw= new StringWriter();

      String charsetXML = (String)setup.getValue( "charset.xml", "windows-1251" );
      String charsetHTML= (String)setup.getValue( "charset.html", "koi8-r" );

      if( "xml".equals( contentType ) )
      { /*
           Если значение атрибута indent не задано, то индентация отключена.
           Индентация также отключается, если явно задать "false"
        */
        String indentValue= (String)request.getAttribute( "indent" );
        // Indenting is on only when an Action set the "indent" attribute to something other than
        // "false" in any case, e.g. "true" or "yes".
        boolean indent= (indentValue==null || "false".equalsIgnoreCase( indentValue ) )?false:true;

        // Настраиваем response
        response.setContentType( "text/xml; charset=" + charsetXML );
        // The writer is taken after setContentType so that the charset given there applies to it.
        out= response.getWriter();

        OutputFormat format= new OutputFormat( doc );
                     format.setMediaType( "text/xml" );
                     format.setEncoding( charsetXML );
                     format.setIndenting( indent );

        // Output goes to the StringWriter rather than the response, so the same text can either be
        // sent or mailed below.
        XMLSerializer serializer= new XMLSerializer( sw, format );

        String xslt_file= rootNode.getAttribute( "xslt" );

        if( xslt_file!=null && xslt_file.length()>0 )
        { String xslt= xsltPath + xslt_file;

          // Lets the client apply the stylesheet itself; an attribute value "report.xsl" gives
          // href = xsltPath + "report.xsl".
          serializer.processingInstruction( "xml-stylesheet", "type='text/xsl' href='" + xslt + "'" );
        }

        serializer.asDOMSerializer();
        serializer.serialize( doc.getDocumentElement() );

      }
      else if( "html".equals( contentType ) )
      { response.setContentType( "text/html; charset=" + charsetHTML );
        out= response.getWriter();

        String xslt= null;

        // DOM getAttribute returns an empty string for a missing attribute, so the length test is
        // what decides whether a stylesheet was named.
        String xslt_file= rootNode.getAttribute( "xslt" );

        if( xslt_file!=null && xslt_file.length()>0 )
        { xslt= xsltPath + xslt_file;
        }

        if( xslt==null )
          sw.write( "<html>Error: XSLT file - not specified.</html>" );
        else
        { try
          { DOMSource xslDomSource= new DOMSource( docBuilder.parse( xslt ) );

            TransformerFactory tFactory= TransformerFactory.newInstance();

            Transformer transformer= tFactory.newTransformer( xslDomSource );
                        transformer.transform( new DOMSource( doc ), new StreamResult( sw ) );
          }
          catch( Exception ex )
          { ex.printStackTrace();

            // The client sees only the stylesheet location, while the stack trace goes to the
            // server's error stream.
            sw.write( "Error XSLT file: " + xslt );
          }
        }
      }
      else if( "binary".equals( contentType ) )
      { // Ничего не делаем
      }

      // Only XML and HTML produce text here; for any other content type the response is left to
      // the Action.
      if( "html".equals( contentType ) || "xml".equals( contentType ) )
      { String email= request.getParameter( "email" );

        if( email!=null )
        { MailMsg msg= new MailMsg( setup );

          // With an email parameter the rendered text is mailed with subject "REPORT" and type
          // text/xml or text/html, and the client gets only a short status "ok" document in the
          // XML charset.
          msg.sendMessageEx( email, "REPORT", sw.toString(), "text/" + contentType );

          out.write( "<?xml version=\"1.0\" encoding=\"" + charsetXML + "\"?>\n" +
                     "<data status=\"ok\"/>" );
        }
        else
          out.write( sw.toString() );
      }

      // Reached only when no exception was thrown, so failed requests are not logged through this
      // call.
      log( request, con );
    }
    catch( Exception e )
    { if( out==null )
        e.printStackTrace();
      else
        e.printStackTrace( out );
    }
    finally
    { if( out!=null )
      { out.flush();
                  // Only a writer that was actually obtained is flushed and closed.
                  out.close();
      }

      // Не забываем вернуть коннект в пул
      setup.returnConToPool( con );
    }
  }

  // Методы аутентификации, авторизации и обработки запроса

  /**
  * Метод проверяет право пользователя на работу.
  * 
  * @param rootNode
  * @param con
  */
  protected boolean checkUser( HttpServletRequest request, Element rootNode, Connection con )
  { boolean result= false;
    // Holds the text that is appended to the root if authentication fails.
    String msg= "";

    // Inherited helper that places the "userName" and "userPswd" request attributes read just
    // below.
    getLoginAndPassword( request );

    String userName= (String)request.getAttribute( "userName" );
    String userPswd= (String)request.getAttribute( "userPswd" );
           // The password is replaced by its digest before any comparison, so both the session and
           // the database compare digests, never plain text.
           userPswd= Utils.getDigest( userPswd, setup.getStringValue( "encoding", "Cp1251" ) );

    // Если не установлено соединение с БД, то нет смысла
    if( con==null )
      msg= "Не установлено соединение с базой данных!" +
           " Проверьте настройки в data.properties. ";
    else if( userName==null || userPswd==null )
      msg= "Нет парамметра(ов) user и/или pswd";
    else
    { // Получение или создание сессии на запроса
      // A session is created if none exists; a new session cannot hold cached credentials, so it
      // always falls through to the database check.
      HttpSession session= request.getSession( true );

      // Если сессия не была только что создана,
      // то пытаемся получить из сессии имя и пароль пользователя

      if( !session.isNew() )
      { // Получаем атрибуты сессии
        // A previous success cached user_id, the login and the digest; a login matching
        // case-insensitively and an equal digest accept the user without a query.
        Integer user_id= (Integer)session.getAttribute( "user_id" );
        String user= (String)session.getAttribute( "user" );
        String pswd= (String)session.getAttribute( "pswd" );

        if( user!=null && userName.equalsIgnoreCase( user ) &&
            pswd!=null && userPswd.equals( pswd ) &&
            user_id!=null
          ) result= true;
      }

      // В случае, если не удалось определить пользователя по сессии,
      // проверяем имя и пароль пользователя по базе данных

      if( !result )
      { try
        { String query= "SELECT id, pswd, laf FROM user WHERE login=? LIMIT 1";

          // Looks up the login and uses at most the first matching row.
          PreparedStatement ps= con.prepareStatement( query );
                            ps.setString( 1, userName );
          ResultSet rs= ps.executeQuery();

          // Default message, overwritten when a row is found.
          msg= "Пользователь \"" + userName + "\" - не найден в БД";

          if( rs.next() )
          { // Проверяем указанные пользователем логин и пароль
            // The look-and-feel value is copied to the root whenever the login exists, even if the
            // password then fails.
            String laf=  rs.getString( 3 );
            if( laf!=null )
            { rootNode.setAttribute( "laf", laf );
            }

            String pswd= rs.getString( 2 );

            if( pswd!=null && userPswd.equals( pswd ) )
            { // Заносим атрибуты в сессию
              // Caching these three values lets later requests in the same session skip the
              // database.
              session.setAttribute( "user_id", new Integer( rs.getInt( 1 ) ) );
              session.setAttribute( "user", userName );
              session.setAttribute( "pswd", userPswd );

              result= true;
            }
            else msg= "Не правильный пароль";
          }

          rs.close(); 
          ps.close();
        }
        catch( Exception e )
        { msg= e.getLocalizedMessage();
        }
      }
    }

    // Any failure marks the root "error" and appends the reason as its text.
    if( !result )
    { rootNode.setAttribute( "status", "error" );
      rootNode.appendChild( rootNode.getOwnerDocument().createTextNode( msg ) );
    }

    return result;
  }

  // Установка интерфейса-маршрутизации запросов
  protected void doModule( HttpServletRequest request, Element rootNode ) throws Exception
  {
    String module= request.getParameter( "module" );
    String action= request.getParameter( "action" );

    // Without a module nothing is run and the root carries an error.
    if( module==null )
    { String msg= "Модуль \"" + module + "\" - не найден!";

      rootNode.setAttribute( "status", "error" );
      rootNode.appendChild( rootNode.getOwnerDocument().createTextNode( msg ) );
    }
    else
    {
      // Проверка блокировки системы
      String msg= setup.getLM().normalize();
      // A non-null result adds a warning and sets status "message", but execution still continues
      // to the action.
      if( msg!=null )
      { Utils.createTextNode( rootNode, Utils.swapWords("\u044b\u0412\u043d  \u0435\u043e\u043c\u0435\u0436\u0435\u0442\u0440 \u0431\u0430\u0442\u043e\u0442\u0430 \u044c \u0441\u0442\u044d\u0439\u043e\u043b \u0446\u0438\u043d\u0435\u0438\u0437\u0439\u0435!") + "  " + msg );
        rootNode.setAttribute( "status", "message" );
      }

      // Формирование имени класса Action
      String packageName= "seltevo.billing.server." + module + ".";

      // The action's first letter is capitalised and prefixed, e.g. module "contract" and action
      // "getList" give seltevo.billing.server.contract.ActionGetList.
      String className= "Action" +
                        action.substring( 0, 1 ).toUpperCase() +
                        action.substring( 1 );

      Action actionClass= null;

      // Any failure to load, instantiate or cast the class is swallowed, and the inherited
      // findAction is tried instead.
      try
      { actionClass=(Action)Class.forName( packageName + className ).newInstance();
      }
      catch( Exception ex )
      {}
      if( actionClass==null )
        actionClass= findAction( module, className );

      if( actionClass!=null )
      { try
        { // Инициализация подключения модуля (установка всех параметров необходимых для
          // работы с классом)
          actionClass.init( setup, rootNode, request );

          // Выполнение модуля
          actionClass.doAction();
        }
        catch( Exception ex )
        {
          // Errors from init or doAction are written into the root; freeConnection runs in finally
          // either way.
          setErrorStatus(rootNode, ex.getLocalizedMessage());
          ex.printStackTrace();
        }
        finally
        {
          actionClass.freeConnection();
        }

        // The access tree is rebuilt after a module ending in "admin" runs one of the listed
        // actions, even if that action failed; e.g. action "deleteUser" becomes "DeleteUser" and
        // matches.
        if( module.endsWith( "admin" ) && action!=null && treeChangeActions.contains( action.substring( 0, 1 ).toUpperCase() + action.substring( 1 ) ) )
        { // Пересоздаем дерево доступа при изменении прав доступа
          accessTree= new ATree( setup );
        }
      }
      else
      { System.out.println( "Action NOT FOUND ! module:" + module + " class: " + className );
      }
    }
  }
  
  private boolean checkPermitions( HttpServletRequest request, Element rootNode, Connection con )
  {
    String module= request.getParameter( "module" );
    String action= request.getParameter( "action" );

    HttpSession ses = request.getSession( true );

    Integer user_id= (Integer)ses.getAttribute( "user_id" );
   
    // Key for the access tree, e.g. "contract_getList", or "null_null" when the parameters are
    // missing.
    String name = module + "_" + action;
   
    String securityMode = (String)setup.getValue( "security.mode", "allowAll" );
    
    // Used when module, action or user_id is missing: then the request passes only in "allowAll"
    // mode.
    boolean result = securityMode.equals( "allowAll" );
    
    if( module!=null && action!=null && user_id!=null )
    { 
      // In allowAll mode an entry in the tree blocks the operation, and in denyAll mode only
      // entries in the tree are allowed; any other mode value denies every request.
      boolean findAction= accessTree.hasAction( user_id, name );  
      
      result= ( securityMode.equals( "allowAll" ) && !findAction ) ||
              ( securityMode.equals( "denyAll" ) && findAction );
    }
    
    if( !result )
    { String msg= "Доступ к операции " + accessTree.getActionTitle( name )  + " вам запрещен!";

      rootNode.setAttribute( "status", "error" );
      rootNode.appendChild( rootNode.getOwnerDocument().createTextNode( msg ) );
    }

    return result;
  }
}
