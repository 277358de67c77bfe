/*
 * Names the permissions an activity class needs; runtime retention lets PermissionManager read it
 * by reflection.
 */
package com.baidu.aip.fl.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 页面需要的权限, 由 PermissionManager 申请
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestPermission {
    String[] value();
}
