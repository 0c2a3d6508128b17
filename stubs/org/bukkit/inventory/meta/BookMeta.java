/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * A plain class in this stub, whereas Bukkit's BookMeta is an interface.
 */
public final class BookMeta {

    private Component title;
    private Component author;
    private final List<Component> pages = new ArrayList<>();

    public Component title() {
        return title;
    }

    public void title(Component title) {
        this.title = title;
    }

    public Component author() {
        return author;
    }

    public void author(Component author) {
        this.author = author;
    }

    public List<Component> pages() {
        return pages;
    }

    public void addPages(Component... added) {
        pages.addAll(Arrays.asList(added));
    }
}
