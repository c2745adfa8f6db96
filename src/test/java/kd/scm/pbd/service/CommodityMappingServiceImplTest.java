/*
 * Tests the commodity mapping service's index mapping and index price mapping on the example data.
 * Index mapping links material 1001 to its indexes, and each link stores an index code and a
 * commodity unit. Price mapping reads those links, so every price test first runs
 * commodityIndexMapping with true.
 */
package kd.scm.pbd.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.scm.pbd.TestData;

class CommodityMappingServiceImplTest {
    private final CommodityMappingServiceImpl service = new CommodityMappingServiceImpl();

    /**
     * Reads the index links stored on commodity material record 501.
     */
    private static List<?> links() {
        return (List<?>) TestData.record("pbd_commodity_material", 501).get("material_index_codes");
    }

    @Test
    void indexMappingLinksIndexesWithTheirUnits() throws Exception {
        TestData.fresh(null);
        // Save mode returns both index numbers and stores one link per index.
        assertArrayEquals(new String[]{"CU-SH", "CU-LME"}, service.commodityIndexMapping(new Object[]{1001}, true));
        assertEquals(List.of(601L, 701L), List.of(((Map<?, ?>) links().get(0)).get("indexcode"), ((Map<?, ?>) links().get(0)).get("commodityunit")));
        assertEquals(2, links().size());
        // 查询模式：已有关联时不改也不保存
        TestData.record("pbd_commodity_index", 602).put("metal", "zinc");
        // Once its metal changes, index 602 no longer matches, so only CU-SH comes back and the
        // two stored links stay as they were.
        assertArrayEquals(new String[]{"CU-SH"}, service.commodityIndexMapping(new Object[]{1001}, false));
        assertEquals(2, links().size());
    }

    @Test
    void indexPriceMappingAveragesAndConverts() throws Exception {
        TestData.fresh(null);
        // 市场编码在分组中无价格的均价市场不生成价格
        TestData.table("pbd_commodity_marketcode").add(JSON.parseObject("{\"id\": 803, \"number\": \"COMEX\"}"));
        TestData.table("pbd_commodity_market").add(JSON.parseObject("{\"id\": 902, \"status\": \"C\", \"enable\": \"1\", \"price_model\": \"A\","
                + " \"datasource\": \"SMM\", \"marketentry\": [{\"id\": 3, \"market\": 803}]}"));
        service.commodityIndexMapping(new Object[]{1001}, true);
        service.commodityIndexPriceMapping(new Object[]{1001}, new Object[]{1101, 1102, 1103});
        // Running the same price mapping twice still leaves a single price, so a repeat run adds
        // no duplicate.
        service.commodityIndexPriceMapping(new Object[]{1001}, new Object[]{1101, 1102, 1103});
        List<Map<String, Object>> prices = TestData.table("pbd_commodity_price");
        assertEquals(1, prices.size());
        // (70100/1000 + 9800*7.1/1000) / 2，换算到本位币和基本单位
        assertEquals(new BigDecimal("69.84"), prices.get(0).get("price_converted"));
        assertEquals(11L, prices.get(0).get("unit"));
        assertEquals("2026-12-01", prices.get(0).get("date"));
    }

    @Test
    void priceErrorPaths() throws Exception {
        TestData.fresh(null);
        service.commodityIndexMapping(new Object[]{1001}, true);
        // An empty material array and a null price-id array both finish without writing any price.
        service.commodityIndexPriceMapping(new Object[]{}, new Object[]{1103});
        service.commodityIndexPriceMapping(new Object[]{1001}, null);
        assertTrue(TestData.table("pbd_commodity_price").isEmpty());
        // 无汇率：换算价为0，保留原单位和原币
        TestData.table("bd_exrate").clear();
        service.commodityIndexPriceMapping(new Object[]{1001}, new Object[]{1103});
        Map<String, Object> price = TestData.table("pbd_commodity_price").get(0);
        // price_data keeps the source price of 9800.00, while the converted price becomes zero.
        assertEquals(new BigDecimal("9800.00"), price.get("price_data"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) price.get("price_converted")));
        assertEquals(12L, price.get("unit"));
        assertEquals(2L, price.get("currency"));
        // 根组织无本位币
        TestData.record("bos_org", 100000).remove("basecurrency");
        // The run throws KDBizException instead of saving a price.
        assertThrows(KDBizException.class, () -> service.commodityIndexPriceMapping(new Object[]{1001}, new Object[]{1103}));
    }
}
