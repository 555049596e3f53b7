/*
 * Holds a single static, mutable list of selected photo paths that any code in the process can
 * read and change.
 */
package com.dramerix.manywine.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图结果（ActivityPhotoGroup写入，调用方在onActivityResult中读取）
 */
public class PhotoPicker {

    public static final List<String> selectedPhotos = new ArrayList<String>();
}
