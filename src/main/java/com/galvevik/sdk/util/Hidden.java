package com.galvevik.sdk.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Khi convert Object sang JSN với gson , mặc đinh các thuộc tính mục @Hidden sẽ ko được
 * convert ra để gửi server.
 * <br>Sử dụng class {@link HiddenAnnotationExclusionStrategy} để cấu hình cho gson
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface Hidden {
}
