/*
 * Template type with an id and a name; two beans are equal when both match, with null names equal
 * to each other.
 */
package com.melvaren.app.bean;

/**
 * 描述：打印模板类型
 */
public class TemplateBean {

    public int id;
    public String name;

    public TemplateBean() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateBean)) {
            return false;
        }
        TemplateBean that = (TemplateBean) o;
        return id == that.id && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        // Matches equals, e.g. id 2 with a null name hashes to 62.
        return 31 * id + (name == null ? 0 : name.hashCode());
    }
}
