// Stand-in for the shared SCM library's bill status enum.
package kd.scm.common.enums;

public enum BillStatusEnum {
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
