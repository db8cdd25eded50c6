package com.galvevik.sdk.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 *
 * @annotation : Khi convert Object sang JSN với gson , mặc đinh các thuộc tính mục @Hidden sẽ ko được
 * convert ra để gửi server.
 * <br> Nếu cần convert , thêm vào đối tượng GsonBuilder.
 */
public class HiddenAnnotationExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return (clazz.getAnnotation(Hidden.class) != null);
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return (f.getAnnotation(Hidden.class) != null);
    }
}
