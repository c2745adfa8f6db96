// Stand-in for the Elasticsearch storage's search parameters.
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsSearchParam {
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private int pageNum;
    private int pageSize;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
