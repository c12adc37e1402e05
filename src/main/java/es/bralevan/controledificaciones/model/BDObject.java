package es.bralevan.controledificaciones.model;

/**
 * A list row that is not a database row: title, subtitle, an id and the name of the table it
 * stands for (GNNotificationsF keeps the message there).
 */
public class BDObject {
    private String title;
    private String subtitle;
    private long id;
    private String tableName;

    public BDObject(String title, String subtitle, long id, String tableName) {
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
        this.tableName = tableName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getId() {
        return id;
    }

    public String getTableName() {
        return tableName;
    }
}
