package cn.jiguang.share.android.api;

/**
 * Stand-in: a sign-in/share platform, known by its name.
 */
public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
