package io.flutter.plugins.baidu;

/**
 * One entry of the player's menu grid: its title, icon, the type the click switch dispatches on,
 * and whether it is hidden.
 */
public class MenuBean {
    private String title;
    private int icon;
    private final int type;
    private boolean hide;

    public MenuBean(String title, int icon, int type, boolean hide) {
        this.title = title;
        this.icon = icon;
        this.type = type;
        this.hide = hide;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
