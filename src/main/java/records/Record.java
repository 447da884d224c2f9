/*
 * Data record of name, size, path and type. Fields are left null by the no-argument constructor or
 * set by the four-argument one.
 */
package records;

public class Record implements Item
{
    protected String name;
    protected Long size;
    protected String path;
    protected String type;

    public Record(){
    }

    public Record(String name, Long size, String path, String type) {
        super();
        this.name = name;
        this.size = size;
        this.path = path;
        this.type = type;
    }
}
