package lanritec.com;

/**
 * Holds one drawer row: icon, title, description (the row's action key) and parent, which picks
 * the row layout in MenuAdapter.
 */
public class MenuN {
    private int icon, parent;
    private String title, description;

    public MenuN(int icon, String title, String description, int parent) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.parent = parent;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getParent() {
        return parent;
    }
}
