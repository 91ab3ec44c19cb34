package dori.jasper.engine;

/**
 * Stand-in for the compiled report type of the old report engine, which no registry serves.
 * util.SetupData only keeps instances of it in its report cache; nothing here builds one.
 */
public class JasperReport
{
}
