/*
 * Mutable holder for one field mapping: a third-party field and its value, a source field with its
 * value and entry, a target field with its value and entry, a field type and a constant. It only
 * stores what callers set, and no value is checked or converted.
 */
package kd.scm.pbd.common.entity;

/**
 * 字段映射：第三方字段、来源字段(输入为业务对象字段，输出为标准单据字段)、目标字段(输入为标准单据字段，输出为业务对象字段)
 */
public class ParseFieldMapping {

	// 第三方字段
	private String thirdField;
	/**
	 * Typed as Object so any value read from either side can be held as it is.
	 */
	private Object thirdValue;
	private String sourceField;
	private Object sourceValue;
	private String sourceEntry;
	private String targetField;
	private Object targetValue;
	private String targetEntry;
	// 字段类型 0:取值 3:常量
	private String fieldtype;
	// 常量值
	private String targetconstant;

	public String getThirdField() {
		return thirdField;
	}

	public void setThirdField(String thirdField) {
		this.thirdField = thirdField;
	}

	public Object getThirdValue() {
		return thirdValue;
	}

	public void setThirdValue(Object thirdValue) {
		this.thirdValue = thirdValue;
	}

	public String getSourceField() {
		return sourceField;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public Object getSourceValue() {
		return sourceValue;
	}

	public void setSourceValue(Object sourceValue) {
		this.sourceValue = sourceValue;
	}

	public String getSourceEntry() {
		return sourceEntry;
	}

	public void setSourceEntry(String sourceEntry) {
		this.sourceEntry = sourceEntry;
	}

	public String getTargetField() {
		return targetField;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	public Object getTargetValue() {
		return targetValue;
	}

	public void setTargetValue(Object targetValue) {
		this.targetValue = targetValue;
	}

	public String getTargetEntry() {
		return targetEntry;
	}

	public void setTargetEntry(String targetEntry) {
		this.targetEntry = targetEntry;
	}

	/**
	 * Held as text, so a check against a type code must compare strings.
	 */
	public String getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(String fieldtype) {
		this.fieldtype = fieldtype;
	}

	/**
	 * Nothing here ties the constant to the field type; callers decide when it applies.
	 */
	public String getTargetconstant() {
		return targetconstant;
	}

	public void setTargetconstant(String targetconstant) {
		this.targetconstant = targetconstant;
	}
}
