// Stand-in for GSYVideoPlayer's VideoOptionModel, which no registry here serves: one IJK option.
package com.shuyu.gsyvideoplayer.model;

public class VideoOptionModel {
    private final int category;
    private final String name;
    private final String value;

    /**
     * The int is kept as text so that getValueString serves both forms; the library keeps int
     * values apart, with their own getter.
     */
    public VideoOptionModel(int category, String name, int value) { this(category, name, String.valueOf(value)); }

    public VideoOptionModel(int category, String name, String value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValueString() { return value; }
}
