package com.selmera.jushaadsdk.jar.model;

/**
 * 扩展信息
 */
public class ExtendedInfo extends BaseInfo {
// 继承父类即可
}
