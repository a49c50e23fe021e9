package com.calvato.tabkit;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * One tab of a window: its content view, its title and named attributes (null values are kept).
 */
public class GTabBarItem {

    private JComponent tabview = null;
    private String title = null;
    private final Map<String, Object> attributes = new HashMap<>();

    public JComponent getTabview() { return tabview; }

    public void setTabview(JComponent tabview) { this.tabview = tabview; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public Object getAttribute(String key) { return attributes.get(key); }

    public void setAttribute(String key, Object value) { attributes.put(key, value); }
}
