/*
 * Servlet that answers each GET or POST with an XML document and sends it either as raw XML that
 * names a stylesheet, or as HTML transformed on the server with XSLT. doPost takes a pooled
 * connection and stores it, together with the setup and the response, as request attributes.
 * executeAction then fills a "data" root with a menu from module WebMenu classes, the news rows,
 * and the output of an Action looked up by module and "WebAction_" plus the action. The root then
 * gets contract, action, mid and module attributes, and the module name, once isModuleName accepts
 * it, picks the stylesheet file.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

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

/**
 * Сервлет веб-интерфейса абонента.
 */
public class WebExecuter
    extends CommonExecuter{

  /**
   * Загружает данные настроек
   */
  public void init(){
    // init sets setup once, so every request shares it; it is also published in the servlet
    // context as "web_setup".
    setup = new SetupData("data.data");
    setup.setName("WebExecuter");
    getServletContext().setAttribute("web_setup", setup);
  }

  /**
   * Обработка GET-запроса передается в doPost
   * @param  request  запрос
   * @param  response ответ
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doPost( request, response );
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    // Taken before the try, so the finally block returns it even when a later step throws.
    Connection con = setup.getDBConnectionFromPool();
    PrintWriter out = null;
    try {
      HttpSession ses = request.getSession(true);
      
      request.setAttribute("setup", setup);
      request.setAttribute("response", response);
      // buildMenu, addNews and the actions read the connection back through
      // request.getAttribute("con").
      request.setAttribute("con", con);
      
      DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
      dFactory.setNamespaceAware(true);
      DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
      Document doc = docBuilder.newDocument();
      Element rootNode = doc.createElement("data");
      
      // With the default "menu", executeAction builds only the menu and news and runs no action.
      String action = request.getParameter("action");
      if( action == null )
        action = "menu";

      String mid = request.getParameter("mid");
      if( mid == null )
        mid = "contract";
      
      String module = request.getParameter("module");
      if( module == null )
        module = "contract";
      // The check comes before the name is used in the stylesheet path: "inet" becomes base plus
      // "inet.xsl", while "../x" throws, and the catch below prints that as plain text.
      if( !isModuleName(module) )
        throw new ServletException("Invalid module: " + module);

      // The action runs before the root attributes are set, so any contract, action, mid or module
      // attribute it writes is overwritten.
      executeAction(mid, action, request, rootNode);
      
      rootNode.setAttribute("contract", (String)ses.getAttribute("userName") );
      rootNode.setAttribute("action", action);
      rootNode.setAttribute("mid", mid);
      rootNode.setAttribute("module", module);
      
      doc.appendChild(rootNode);
      Utils.prepareElementToSerialize(rootNode);
      
      response.setHeader("cache-control", "no-cache, no-store");
      
      // The module "contract" maps to main.xsl and any other module to its name plus ".xsl", both
      // appended directly to this base.
      String xslt = setup.getFolderPathParam("web.xslt", "http://127.0.0.1:8080/bgbilling/xsl/");
      
      if (module.equals("contract"))
    	  xslt = xslt + "main.xsl";
      else
    	  xslt = xslt + module + ".xsl";
      
      // The ct parameter overrides the configured web.mode; only "xml", in any case, sends raw
      // XML, and any other value, null included, produces HTML.
      String webMode = (String) setup.getValue("web.mode");
	  String ct = request.getParameter("ct");
	  if (ct != null)
		  webMode = ct;

	  // With a debug parameter the built document is also printed to standard output; the response
	  // does not change.
	  if (request.getParameter("debug") != null) {
    	  StringWriter swDebug = new StringWriter();
    	  Utils.serializeDoc(doc, swDebug);
    	  System.out.println(swDebug);
      }
      
	  if (webMode != null && webMode.equalsIgnoreCase("xml")){
		response.setContentType("text/xml; charset=windows-1251");
		out = response.getWriter();
		
		OutputFormat format = new OutputFormat( doc );
        format.setMediaType("text/xml");
        format.setEncoding("windows-1251");
        format.setIndenting(true);
	      
        StringWriter sw = new StringWriter();
	     
        XMLSerializer serial = new XMLSerializer(sw, format);
        serial.asDOMSerializer();
        // The processing instruction goes before the root element, so the client applies the
        // stylesheet itself; the output is built in a StringWriter and then copied.
        serial.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\""+xslt+"\"");
        serial.serialize( doc.getDocumentElement() );
        
        out.write(sw.toString());
	} else {
	      response.setContentType("text/html; charset=windows-1251");
	      out = response.getWriter();
	      
	      // The xslt string is parsed as a URI on every request, and a new transformer is built
	      // each time; nothing is cached.
	      Document xslDoc = docBuilder.parse(xslt);
        DOMSource xslDomSource = new DOMSource(xslDoc);
       
	      TransformerFactory tFactory = TransformerFactory.newInstance();
	      Transformer transformer = tFactory.newTransformer(xslDomSource);
	      transformer.setOutputProperty("encoding", "windows-1251");
	      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	       
	      transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

      out.flush();
      out.close();
      
    } catch (Exception e){
      // On any exception the stack trace is written to the response as plain text instead of the
      // page.
      response.setContentType("text/plain; charset=windows-1251");
      out = response.getWriter();
      e.printStackTrace( out );
      
      out.flush();
      out.close();
	} finally {
      setup.returnConToPool(con);
    }
  }

  /** Работа с действиями */
  private void executeAction(String mid, String action, HttpServletRequest request, Element rootNode){
    Action wa = null;

    // Menu and news are added on every request, before any action runs.
    buildMenu(request, rootNode);
    addNews(request, rootNode);

    if( !action.equalsIgnoreCase("menu") ){
      try{
        // For example, action "balance" looks for "WebAction_balance".
        String className = "WebAction_" + action;
        // This is the raw parameter and can be null, unlike the default in doPost; a mid of
        // "contract" forces the module to "contract" whatever was sent.
        String module = request.getParameter("module");
        	
        if (mid.equals("contract"))
        	module = "contract";
        
        wa = findAction(module, className);
        // A missing action is only logged; the page is still rendered without its output.
        if( wa == null )
          System.err.println( "action = " + module + "." + className + " - not found!" );
      }catch(Exception ex){
        ex.printStackTrace();
      }
      if( wa != null ){
        try{
          // freeConnection runs in the finally block even when init or doAction throws.
          wa.init(setup, rootNode, request);
          wa.doAction();
        }catch(Exception ex){
          ex.printStackTrace();
        }finally{
          wa.freeConnection();
        }
      }
    }
  }

  private void buildMenu(HttpServletRequest request, Element rootNode){
    try{
      Element menu = rootNode.getOwnerDocument().createElement("menu");
      rootNode.appendChild(menu);

      Connection con = (Connection)request.getAttribute("con");
      Integer clid = (Integer)request.getAttribute("clid");
      // If either the con or the clid attribute is absent, the menu element stays empty.
      if( (con != null) && (clid != null) ){
        // Lists each module behind the contract's services once, grouped by module id.
        String query = "SELECT t3.id, t3.package_server"
                     + " FROM contract_service as t1, service as t2, module as t3"
                     + " WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=t3.id"
                     + " GROUP BY t3.id";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt(1, clid);
        ResultSet rs = ps.executeQuery();
        StringBuffer sb = new StringBuffer();
        while( rs.next() ){
          sb.setLength(0);
          // The class name is package_server plus ".WebMenu", for example "a.b" gives
          // "a.b.WebMenu". It must implement WebMenu and have a no-argument constructor, and any
          // failure for one module is silently skipped.
          sb.append(rs.getString(2)).append(".WebMenu");
          String package_server = sb.toString();
          try{
            WebMenu mm = (WebMenu)Class.forName(package_server).newInstance();
            mm.addItems(con, menu, rs.getInt(1));
          }catch(Exception ex){}
        }
        rs.close();
      }

    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  private void addNews(HttpServletRequest request, Element rootNode){
    String query = null;

    Document doc = rootNode.getOwnerDocument();
    Element news = doc.createElement("news");
    rootNode.appendChild(news);

    try{
      Connection con = (Connection)request.getAttribute("con");

      // All news rows are fetched, newest first, with the database formatting the date as
      // day.month.year.
      query = "SELECT date_format( dt, '%d.%m.%Y' ), title, txt FROM news ORDER BY dt desc";
      PreparedStatement ps = con.prepareStatement(query);

      ResultSet rs = ps.executeQuery();
      Element item;

      while( rs.next() ){
        item = doc.createElement("item");
        item.setAttribute("date", rs.getString(1));
        item.setAttribute("title", rs.getString(2));
        // The text is split on CR and LF characters, and StringTokenizer drops empty tokens, so
        // "a\r\n\r\nb" gives two div lines and blank lines vanish.
        StringTokenizer st = new StringTokenizer( rs.getString(3), "\r\n" );
        while( st.hasMoreTokens() ){
          Element div = doc.createElement("div");
          div.appendChild(doc.createTextNode(st.nextToken()));
          item.appendChild(div);
        }
        news.appendChild(item);
      }

      rs.close();
      ps.close();
    }catch(Exception e){
      // On failure the root is marked with status "error" and gets the message text; news items
      // already added stay.
      rootNode.setAttribute("status", "error");
      rootNode.appendChild(doc.createTextNode(e.getLocalizedMessage()));
    }
  }

  /** Имя модуля должно указывать на файл внутри каталога стилей */
  private static boolean isModuleName(String name){
    if( name.length() == 0 || name.indexOf("..") >= 0 )
      return false;
    for( int i = 0; i < name.length(); i++ ){
      char c = name.charAt(i);
      if( c == '/' || c == '\\' || c == ':' || c == '%' || c == '?' || c == '#' || c == '"' || c == '<' || c == '>' || c == '&' )
        return false;
    }
    return true;
  }

  /** Авторизация пользователя */
  protected boolean checkUser(HttpServletRequest request, Element rootNode, Connection con) throws Exception{
    // Always returns false here.
    return false;
  }
}
