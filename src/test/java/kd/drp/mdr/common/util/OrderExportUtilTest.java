/*
 * Checks that order export fills an .xls template with one or several orders and reports the
 * result's download url through the callback given to OrderExportUtil.create. It also checks the
 * refusal messages, the plain template download and the sheet helpers. seed points the attachment
 * and temp-file directories at the JUnit temp dir. That lets template() place a template file
 * where export finds it, and lets exported() read back the file whose name the last url carries. A
 * test must call template() before export, because export reads both the template record and its
 * attached file.
 */
package kd.drp.mdr.common.util;

import static kd.drp.mdr.common.util.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.WFXOrderType;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class OrderExportUtilTest {
    /**
     * Used as the template's and the orders' createtime; the sale-order test expects it back as
     * "yyyy-MM-dd HH:mm:ss" text in the {createtime} cell.
     */
    private static final Timestamp CREATED = Timestamp.valueOf("2026-12-01 10:20:30");
    @TempDir
    Path dir;
    /**
     * Filled by the exporter's url callback. JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> opened = new ArrayList<>();
    private final OrderExportUtil exporter = OrderExportUtil.create(opened::add);
    private DynamicObject customer;

    @BeforeEach
    void seed() {
        clean();
        // Both directories point at the same temp dir. Template attachments are then read from it
        // and exported files land in it, where exported() and the download test open them by name.
        System.setProperty("kd.bos.attachment.dir", dir.toString());
        System.setProperty("kd.bos.tempfile.dir", dir.toString());
        customer = save("mdr_customer", "name", "门店");
    }

    /**
     * Reuses a row that already exists, so a second call on the same index overwrites cells from
     * column 0 instead of dropping the row.
     */
    private static void row(HSSFSheet sheet, int index, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            (sheet.getRow(index) == null ? sheet.createRow(index) : sheet.getRow(index)).createCell(i).setCellValue(texts[i]);
        }
    }

    /**
     * Fails with a NullPointerException when the row or cell is absent, so each call also checks
     * that the cell exists.
     */
    private static String text(HSSFSheet sheet, int row, int cell) {
        return sheet.getRow(row).getCell(cell).getStringCellValue();
    }

    /** Saves a template record of the type with its .xls attached; returns the file's bytes. */
    private byte[] template(WFXOrderType type) throws IOException {
        // The record's primary key becomes the attachment folder below, tying this file to this
        // template record of the given order type.
        DynamicObject record = save("mdr_order_export_template", "ordertype", type.getType(), "createtime", CREATED);
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            HSSFSheet sheet = wb.createSheet();
            // Braces hold header fields and brackets hold entry fields. A |string suffix renders
            // the raw value inside mixed text, and |numeric keeps a number cell, as the assertions
            // below show.
            row(sheet, 0, "{billno}", "{customer}", "{createtime}", "{passtype}", "单号：{billno|string}/{passtype|string}");
            row(sheet, 1, "[item]", "[qty|numeric]", "[price]", "[amount]", "品名：[item|string]x[qty|string]");
            row(sheet, 2, "合计：{totalamount}");
            // Folder layout entity/primary key/attachmentpanelap/file name below the attachment
            // dir, where export looks for the template's file.
            Path file = dir.resolve("mdr_order_export_template/" + record.getPkValue() + "/attachmentpanelap/template.xls");
            Files.createDirectories(file.getParent());
            wb.write(file.toFile());
            // Returned so the download test can compare them byte for byte with what it gets back.
            return Files.readAllBytes(file);
        }
    }

    private DynamicObject order(String entity, String billno, Timestamp createtime) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        // Quantities and prices mix ints and numeric strings. The amounts 20 and 10.5 add up to
        // the header totalamount of 30.5.
        entry(order, "itementry", "item", save("mdr_item_info", "name", "商品A"), "qty", 2, "price", 10, "amount", 20);
        entry(order, "itementry", "item", save("mdr_item_info", "name", "商品B"), "qty", 1, "price", "10.5", "amount", "10.5");
        return set(order, "billno", billno, "customer", customer, "createtime", createtime, "passtype", "A", "totalamount", "30.5");
    }

    /** The workbook that the last opened url names; it must hold one sheet. */
    private HSSFSheet exported(String namePattern) throws IOException {
        // Only the newest url is inspected, so an earlier export in the same test doesn't disturb
        // it.
        String url = opened.get(opened.size() - 1);
        assertTrue(url.startsWith("http://localhost:8080/ierp/"), url);
        // The five characters skipped are "name=" itself. What follows is a file name relative to
        // the temp dir.
        String name = url.substring(url.indexOf("name=") + 5);
        assertTrue(name.matches(namePattern), name);
        // The workbook is opened from dir because seed made it the temp-file directory.
        try (InputStream in = Files.newInputStream(dir.resolve(name)); HSSFWorkbook wb = new HSSFWorkbook(in)) {
            assertEquals(1, wb.getNumberOfSheets());
            return wb.getSheetAt(0);
        }
    }

    /**
     * Compares the exact message of the KDBizException the call must throw.
     */
    private static void assertError(String message, Executable call) {
        assertEquals(message, assertThrows(KDBizException.class, call).getMessage());
    }

    @Test
    void exportsOneSaleOrderIntoItsTemplate() throws IOException {
        template(WFXOrderType.SALE_ORDER);
        exporter.export(order("mdr_saleorder", "SO-1", CREATED).getPkValue(), WFXOrderType.SALE_ORDER);
        // The name is the prefix, the bill number and a 14-digit export timestamp.
        HSSFSheet sheet = exported("订单-SO-1-\\d{14}\\.xls");
        assertEquals(List.of("SO-1", "门店", "2026-12-01 10:20:30", "款到放行", "单号：SO-1/款到放行"),
                List.of(text(sheet, 0, 0), text(sheet, 0, 1), text(sheet, 0, 2), text(sheet, 0, 3), text(sheet, 0, 4)));
        assertEquals("商品A", text(sheet, 1, 0));
        // The |numeric suffix keeps qty a number, 2.0, while plain [price] renders as two-decimal
        // text, so 10 becomes "10.00".
        assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(1).getCellType());
        assertEquals(2.0, sheet.getRow(1).getCell(1).getNumericCellValue());
        assertEquals("10.00", text(sheet, 1, 2));
        assertEquals("20.00", text(sheet, 1, 3));
        // Under |string the same qty 2 appears as "2", not "2.00".
        assertEquals("品名：商品Ax2", text(sheet, 1, 4));
        assertEquals("商品B", text(sheet, 2, 0));
        assertEquals("10.50", text(sheet, 2, 2));
        // The template's total row 2 moved down to row 3, because the single entry row 1 grew into
        // rows 1 and 2 for the two entries. That makes 3 the last row.
        assertEquals("合计：30.50", text(sheet, 3, 0));
        assertEquals(3, sheet.getLastRowNum());
    }

    @Test
    void exportsOneDispatchOrderFromItsOwnEntries() throws IOException {
        template(WFXOrderType.DISPATCH_ORDER);
        Object id = order("mdr_dispatch_order", "DO-1", CREATED).getPkValue();
        // exported at 15:xx local time, which the name shows on the 24-hour clock
        TimeZone zone = TimeZone.getDefault();
        // Offset = (15 − UTC hour + 36) mod 24 − 12, always between −12 and +11. At UTC hour 3 it
        // gives (48 mod 24) − 12 = −12, so the local hour is 3 − 12 + 24 = 15. At UTC hour 20 it
        // gives 7 − 12 = −5, so 20 − 5 = 15.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - LocalTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
        try {
            exporter.export(id, WFXOrderType.DISPATCH_ORDER);
        } finally {
            TimeZone.setDefault(zone);
        }
        HSSFSheet sheet = exported("订单-DO-1-\\d{8}1[56]\\d{4}\\.xls");
        assertEquals("DO-1", text(sheet, 0, 0));
        assertEquals("商品B", text(sheet, 2, 0));
        assertEquals("合计：30.50", text(sheet, 3, 0));
    }

    @Test
    void singleExportRefusesMissingData() throws IOException {
        // The checks run in this order: a null id is refused first, then a missing template, since
        // id 1 matches no order and still gets the template message first.
        assertError("订单ID为空，请确认后再操作！", () -> exporter.export((Object) null, WFXOrderType.SALE_ORDER));
        assertError("模板不存在为空，请确认后再操作！", () -> exporter.export(1L, WFXOrderType.SALE_ORDER));
        template(WFXOrderType.SALE_ORDER);
        // With the template in place, the same id 1 now fails on the missing order.
        assertError("订单数据不存在，请刷新后重试！", () -> exporter.export(1L, WFXOrderType.SALE_ORDER));
        Object empty = save("mdr_saleorder", "billno", "SO-0").getPkValue();
        // An order saved with no itementry rows fails on the entries check.
        assertError("订单商品分录数据不存在，请刷新确认后重试！", () -> exporter.export(empty, WFXOrderType.SALE_ORDER));
        // No refusal reaches the url callback.
        assertTrue(opened.isEmpty());
    }

    @Test
    void exportsSeveralOrdersIntoOneSheetInCreationOrder() throws IOException {
        template(WFXOrderType.SALE_ORDER);
        Object first = order("mdr_saleorder", "SO-1", CREATED).getPkValue();
        DynamicObject second = order("mdr_saleorder", "SO-2", Timestamp.valueOf("2026-12-02 08:00:00"));
        // The entry is added to the already saved order, and set with no pairs saves it again,
        // leaving SO-2 with three entries.
        entry(second, "itementry", "item", save("mdr_item_info", "name", "商品C"), "qty", 1);
        set(second);
        // The newer order is passed first, yet the sheet lists SO-1 first, so output follows
        // creation time, not argument order.
        exporter.export(new Object[]{second.getPkValue(), first}, WFXOrderType.SALE_ORDER);
        HSSFSheet sheet = exported("销售订单-\\d{14}\\.xls");
        assertEquals("订单数据", sheet.getSheetName());
        // Each order takes its own template block. SO-1 fills rows 0–3 (header, two entries,
        // total) and SO-2 fills rows 4–8 (header, three entries, total).
        assertEquals("SO-1", text(sheet, 0, 0));
        assertEquals("合计：30.50", text(sheet, 3, 0));
        assertEquals("SO-2", text(sheet, 4, 0));
        assertEquals("商品C", text(sheet, 7, 0));
        assertEquals(8, sheet.getLastRowNum());

        template(WFXOrderType.DISPATCH_ORDER);
        DynamicObject dispatch = BusinessDataServiceHelper.newDynamicObject("mdr_dispatch_order");
        // A dispatch order points at its sale order through an entry's sourcebillid, stored as the
        // id's string.
        entry(dispatch, "itementry", "sourcebillid", second.getPkValue().toString());
        exporter.export(new Object[]{set(dispatch).getPkValue()}, WFXOrderType.DISPATCH_ORDER);
        sheet = exported("销售订单-\\d{14}\\.xls");
        // Exporting the dispatch order yields the linked SO-2 in one block of header, three
        // entries and total, rows 0 to 4, under the same sale-order file prefix.
        assertEquals("SO-2", text(sheet, 0, 0));
        assertEquals(4, sheet.getLastRowNum());
        // An empty id array gets the same message as a null single id.
        assertError("订单ID为空，请确认后再操作！", () -> exporter.export(new Object[0], WFXOrderType.SALE_ORDER));
    }

    @Test
    void templateDownloadKeepsTheTemplateBytes() throws IOException {
        byte[] template = template(WFXOrderType.SALE_ORDER);
        // Id 1 matches no order, yet the download still returns the template file unchanged.
        exporter.testExport(1L, WFXOrderType.SALE_ORDER);
        String url = opened.get(0);
        assertArrayEquals(template, Files.readAllBytes(dir.resolve(url.substring(url.indexOf("name=") + 5))));
    }

    @Test
    void sheetHelpersShiftCopyAndParse() throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            HSSFSheet sheet = wb.createSheet();
            row(sheet, 0, "a", "", "m");
            row(sheet, 1, "b");
            row(sheet, 2, "c");
            // Inserting 2 rows at index 1 keeps "b" at row 1 and pushes "c" from row 2 to row 4.
            exporter.insertCopyRow(sheet, 1, 2);
            assertEquals("b", text(sheet, 1, 0));
            assertEquals("c", text(sheet, 4, 0));
            assertEquals(4, sheet.getLastRowNum());

            HSSFCellStyle style = wb.createCellStyle();
            style.setWrapText(true);
            sheet.getRow(0).getCell(0).setCellStyle(style);
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
            // This region spans rows 0–1, so copying row 0 alone must not bring it. Only the A1:B1
            // region, which lies wholly in row 0, moves to A6:B6.
            sheet.addMergedRegion(new CellRangeAddress(0, 1, 2, 2));
            HSSFSheet target = wb.createSheet();
            // Copies source rows 0 through 0 to the target from row 5, keeping values, cell style
            // and merged regions.
            exporter.copyRows(sheet, target, 0, 0, 5);
            assertEquals("a", text(target, 5, 0));
            assertEquals("m", text(target, 5, 2));
            assertEquals(style.getIndex(), target.getRow(5).getCell(0).getCellStyle().getIndex());
            assertEquals(1, target.getNumMergedRegions());
            assertEquals("A6:B6", target.getMergedRegion(0).formatAsString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{1, 2, 3});
        // parse must give back exactly the bytes written to the buffer.
        assertArrayEquals(new byte[]{1, 2, 3}, exporter.parse(out).readAllBytes());
    }
}
