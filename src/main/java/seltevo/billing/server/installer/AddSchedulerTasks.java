/*
 * Registers scheduled task classes in the scheduled_class table from a text entry inside an
 * installation zip. The zip is scanned for the entry named by arg, and each line of that entry is
 * split on tabs. A class is inserted with its title unless a select finds it already present. A
 * pooled connection is taken from SetupData and given back in finally.
 */
package seltevo.billing.server.installer;

import seltevo.billing.server.util.SetupData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Обработчик вставки в scheduled_class запущенных по расписанию классов.
 * Аргументом установочного скрипта должен быть файл, каждая строка которого
 * содержит два тегируемых символом табуляции поля: полное имя класс и его название.
 * <p>Пример:
 * <pre>
   seltevo.billing.server.metraq.util.TariffCorrectExecutor Выполнение корректировок с тарифами
 * </pre>
 */
public class AddSchedulerTasks implements InstallationCall{

  public AddSchedulerTasks() {
  }


  public boolean call(SetupData data, File zipfile, String arg) {
    boolean result=false;

    Connection con=data.getDBConnectionFromPool();

    String query=null;
    PreparedStatement psSelect=null,psInsert=null;
    try{
      query = "SELECT class FROM scheduled_class WHERE class=?";
      psSelect = con.prepareStatement(query);

      query = "INSERT INTO scheduled_class( title, class ) VALUES(?, ?)";
      psInsert = con.prepareStatement(query);

      ZipInputStream zis = new ZipInputStream( new FileInputStream(zipfile));
      ZipEntry ze = null;
      // Every entry is checked, so each entry bearing the arg name is processed wherever it sits
      // in the archive.
      while((ze = zis.getNextEntry())!=null)
        if(ze.getName().equals(arg)){
        // The reader wraps the zip stream, so it reads only the current entry, decoded as Cp1251.
        BufferedReader br = new BufferedReader( new InputStreamReader(zis,"Cp1251"));

        String line=null;
        while((line=br.readLine())!=null){
          StringTokenizer st=new StringTokenizer(line,"\t");
          // StringTokenizer merges adjacent tabs, so "a.B\t\tTitle" still gives two tokens; a
          // title containing a tab gives three tokens, and that line is skipped, as are blank
          // lines.
          if(st.countTokens()==2){
            String className = st.nextToken();
            String title = st.nextToken();
            psSelect.setString(1, className);
            ResultSet rs = psSelect.executeQuery();
            if(rs.next()){
              System.out.println("Scheduled class "+className+" already exists!");
            }else{
              psInsert.setString(1,title);
              psInsert.setString(2,className);
              int i=psInsert.executeUpdate();
              if(i>0)
                System.out.println("Scheduled class "+className+" inserted into database.");
            }
          }
        }
        // Set only after a matching entry is read to its end, so if no entry matches, the method
        // returns false.
        result=true;
      }
    }catch(Exception ex){
      System.out.println("Error in call: "+ex.getMessage());
    }finally{
      data.returnConToPool(con);
    }
    return result;
  }


}
