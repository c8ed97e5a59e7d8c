/*
 * Marker annotation for fields, kept at runtime so reflection can read it. Its name element gives
 * the mapped column name and defaults to an empty string.
 */
package com.talromex.eap.dict.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
/*
 * 标识注解, 标识出数据表和实体类之间各个字段的映射关系
 */
public @interface DictField {

    /**
     * 字段名称
     * @return
     */
    public String name() default "";
}
