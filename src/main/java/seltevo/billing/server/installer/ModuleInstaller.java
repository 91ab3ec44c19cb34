/*
 * Command-line entry point that expects exactly one argument, the path to a module zip. It prints
 * usage when the argument count is wrong, prints a message when the file is absent, and otherwise
 * hands the existing file to a new Installer.
 */
package seltevo.billing.server.installer;

import java.io.File;

/**
 * Главный метод установщика модулей. Используется один аргумент: путь к файлу установки.
 * <p>
 */
public class ModuleInstaller {
  public static void main(String[] args) {
    if(args==null||args.length!=1) System.out.println(getHelp());
    else{
      String zipPath=args[0];
      File zipFile=new File(zipPath);
      if(zipFile.exists()){
        new Installer(zipFile);
      }else System.out.println("Can't find "+zipPath+"!!!");
    }
  }

  private static String getHelp(){
    StringBuffer sb=new StringBuffer();
    sb.append("\nUsage: <module's zip>");
    sb.append("\nParametrs:");
    sb.append("\n\t <module's zip>\t path to the modules's zip file");
    sb.append("\n\nExample: bg_installer.sh /tmp/dialup_1.2.zip");
    return sb.toString();
  }

}
