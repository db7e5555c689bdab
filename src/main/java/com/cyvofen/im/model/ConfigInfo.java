/*
 * Holds one akso_setting row; Lombok's @Data generates its accessors, equals, hashCode and
 * toString.
 */
package com.cyvofen.im.model;

import lombok.Data;

/**
 * One row of akso_setting.
 */
@Data
public class ConfigInfo {
    private String category;
    private String code;
    private String name;
    private String value;
    private String ownerId;
}
