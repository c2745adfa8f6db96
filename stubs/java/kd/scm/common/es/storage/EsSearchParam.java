// Stand-in for the Elasticsearch storage's search parameters.
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsSearchParam {
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private int pageNum;
    private int pageSize = 10;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
