/*
 * Holds one column's name, SQL type, nullability and an extra SQL fragment, and renders them as a
 * column definition for a create table statement.
 */
package es.bralevan.controledificaciones.model.db;

public class GenericTableField
{
    private String name, type, extra;
    private Boolean nullable;

    public GenericTableField(String name, String type, Boolean nullable, String limit) {

        this.name = name;
        this.type = type;
        this.extra = limit;
        this.nullable = nullable;
    }

    public String getType(){
        return type;
    }

    public String getLimit(){
        return extra;
    }

    public String getName(){
        return name;
    }

    public Boolean getNullable(){
        return nullable;
    }

    /**
     * For name "orden", type "integer", nullable false and no extra, this gives "orden integer not
     * null ". The extra text is appended after a space.
     */
    public String getCreationSQL() {
        return name + " " + type + " " + (nullable ? " " : "not null ") + ((extra!=null) ? (" "+extra) : "");
    }

}
