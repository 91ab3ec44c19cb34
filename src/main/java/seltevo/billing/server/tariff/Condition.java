/*
 * Holds a condition id and four integers (hh, dw, dm, mm) kept in that fixed order at indexes 0 to
 * 3. The no-argument constructor sets all five values to 0.
 */
package seltevo.billing.server.tariff;

public class Condition {

    private int id = 0;
    
    private int[] values = null;
    
    public Condition() {
        
        this( 0, 0, 0, 0, 0 );
    }
    
    public Condition( int id, int hh, int dw, int dm, int mm ) {
        
        this.id = id;
        
        values = new int[4];
        
        values[0] = hh;
        values[1] = dw;
        values[2] = dm;
        values[3] = mm;
    }
    
    public int getID( ) {
        
        return id;
    }
    
    public int getValue( int index ) {
        
        // An index of 4 or more returns 0 instead of throwing.
        return values != null && index < values.length ? values[index] : 0; 
    }
    
}
