/*
 * Fills an Excel (.xls) order template with data from sales or dispatch orders and offers the
 * result to the user as a temporary download. The export methods take the newest template
 * attachment for the order type and read its first sheet. The sheet is scanned for {field}
 * placeholders (order header fields) and [field] placeholders (entry line fields), and only those
 * fields are queried. A filled copy is written to a new sheet, with each row that holds an entry
 * placeholder repeated once per entry. The template sheet is then removed, the workbook is saved
 * to the temp file cache, and the view opens the resulting URL. The workbook and both sheets are
 * instance fields, so loadFile must run before replaceExcelDate, and an instance holds one
 * workbook at a time.
 */
package kd.drp.mdr.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.WFXOrderType;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;

public class OrderExportUtil {
	
	private static final Logger log = Logger.getLogger(OrderExportUtil.class);
    
    /**
     * Workbook read from the template by loadFile; replaceExcelDate adds the output sheet and
     * removes sheet 0, and writeFile serializes what remains.
     */
    private HSSFWorkbook wb;
    /**
     * sheet is the template's first sheet and is only read; tempSheet receives the filled copies
     * of its rows.
     */
    private HSSFSheet sheet,tempSheet;
    private IFormView view;
    /**
     * Lazy match, so "{billno} / {date}" yields two tokens instead of one spanning both braces.
     */
    private static String orderRe = "\\{.+?\\}";
    private static String entryRe = "\\[.+?\\]";
    /**
     * Separates a field name from a cell type inside a token, as in "[qty|numeric]"; it is a plain
     * string used with indexOf, not as a regex.
     */
    private static String typeFlag = "|";
    private Pattern orderPattern  = Pattern.compile(orderRe);
    private Pattern entryPattern  = Pattern.compile(entryRe);
    
    private OrderExportUtil() {}
    
    /**
     * The view is needed only to open the download URL at the end of an export.
     */
    private OrderExportUtil(IFormView view) {
    	this.view = view;
    }
    
    public static OrderExportUtil create(IFormView view) {
    	return new OrderExportUtil(view);
    }
    
    /**
     * Exports one order: template URL, workbook load and fill run in that order because each step
     * uses the state the previous one set.
     */
    public void export(Object orderId, WFXOrderType type) {
    	if(orderId == null) {
    		throw new KDBizException(ResManager.loadKDString("订单ID为空，请确认后再操作！", "OrderExportUtil_0", "drp-mdr-common", new Object[0]));
    	}
    	String attachurl = getAttachmentUrl(type);//附件URL
    	loadFile(attachurl);//加载EXCEL文件
    	replaceExcelDate(orderId,type);//加载Excel内数据
		// replaceExcelDate has already thrown if the order does not exist in the same entity, so
		// billno is read from a found record; it is used only in the file name.
		DynamicObject saleOrder = null;
		if(WFXOrderType.DISPATCH_ORDER == type) {
			saleOrder = BusinessDataServiceHelper.loadSingle("mdr_dispatch_order","billno", WebUtil.getIdQFilter(orderId).toArray());
		}else {
			saleOrder = BusinessDataServiceHelper.loadSingle("mdr_saleorder","billno", WebUtil.getIdQFilter(orderId).toArray());
		}
    	String fileName = ResManager.loadKDString("订单-", "OrderExportUtil_1", "drp-mdr-common", new Object[0]) + saleOrder.getString("billno");
    	String url = writeFile(wb,getTempFilename(fileName));//写入临时文件
    	// writeFile returns a path relative to the client context, so the full client path is put
    	// in front of it to form an openable URL.
    	String baseuri = RequestContext.get().getClientFullContextPath();
    	url = baseuri + url;
    	view.openUrl(url);//下载到本地;
    	return;
    }
    
    /**
     * Exports several orders into one sheet under a fixed file name; an empty or null ID array is
     * rejected before any template is loaded.
     */
    public void export(Object[] orderIds, WFXOrderType type) {
    	if(orderIds == null || orderIds.length == 0) {
    		throw new KDBizException(ResManager.loadKDString("订单ID为空，请确认后再操作！", "OrderExportUtil_0", "drp-mdr-common", new Object[0]));
    	}
    	String attachurl = getAttachmentUrl(type);//附件URL
    	loadFile(attachurl);//加载EXCEL文件
    	replaceExcelDate(orderIds,type);//加载Excel内数据
    	String fileName = ResManager.loadKDString("销售订单", "OrderExportUtil_2", "drp-mdr-common", new Object[0]);
    	String url = writeFile(wb,getTempFilename(fileName));//写入临时文件
    	String baseuri = RequestContext.get().getClientFullContextPath();
    	url = baseuri + url;
    	view.openUrl(url);//下载到本地;
    	return;
    }
    
    /**
     * Downloads the raw template unchanged, without loading it as a workbook or filling any data,
     * which lets the template itself be checked.
     */
    public void testExport(Object orderId, WFXOrderType type) {
    	if(orderId == null) {
    		throw new KDBizException(ResManager.loadKDString("订单ID为空，请确认后再操作！", "OrderExportUtil_0", "drp-mdr-common", new Object[0]));
    	}
    	String attachurl = getAttachmentUrl(type);//附件URL
    	InputStream inStream = null;
        try {
            inStream = getInStream(attachurl);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("down-tempfile",inStream, 10000);
            String baseuri = RequestContext.get().getClientFullContextPath();
        	url = baseuri + url;
        	view.openUrl(url);//下载到本地;
        } catch (Exception e) {
        	throw new KDBizException(e.getMessage());
        } finally {
            try {
                if (inStream != null) {
                	inStream.close();
                }
            } catch (IOException e) {}
        }
    }
    
    /**
     * Picks the newest template of this order type (sorted by createtime desc) and takes the URL
     * of the first file in its attachment panel; a missing template or an empty URL both end in a
     * KDBizException.
     */
    public String getAttachmentUrl(WFXOrderType type) {
    	DynamicObjectCollection tempOrders = QueryServiceHelper.query("mdr_order_export_template","id", new QFilter("ordertype","=",type.getType()).toArray(),"createtime desc");
    	if(tempOrders == null || tempOrders.size() == 0) {
    		throw new KDBizException(ResManager.loadKDString("模板不存在为空，请确认后再操作！", "OrderExportUtil_3", "drp-mdr-common", new Object[0]));
    	}
    	DynamicObject tempOrder = tempOrders.get(0);
    	String attachurl= "";
    	List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("mdr_order_export_template", tempOrder.get("id"), "attachmentpanelap");//附件面板标识 
    	if(!attachments.isEmpty()) {
    		attachurl = (String)attachments.get(0).get("url");
    	}
    	if(StringUtils.isEmpty(attachurl)){
    		throw new KDBizException(ResManager.loadKDString("模板获取URL为空，请确认后再操作！", "OrderExportUtil_4", "drp-mdr-common", new Object[0]));
    	}
    	return attachurl;
    }
    
    /**
     * The file service path is the text between "path=" and "&kdedcba=", e.g.
     * "...?path=/a/t.xls&kdedcba=x" gives "/a/t.xls"; if "&kdedcba=" is absent, indexOf returns -1
     * and substring throws.
     */
    public InputStream getInStream(String fileUrl){
    	if(StringUtils.isEmpty(fileUrl)){
    		throw new KDBizException(ResManager.loadKDString("模板获取URL为空，请确认后再操作！", "OrderExportUtil_4", "drp-mdr-common", new Object[0]));
    	}
    	int index = fileUrl.indexOf("path=");
    	int index2 = fileUrl.indexOf("&kdedcba=");
    	fileUrl = fileUrl.substring(index+5, index2);
        return FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
    }
    
    /**
     * HSSFWorkbook reads only the binary .xls format, so the template must be saved in that
     * format; any failure is rethrown as KDBizException with its message, and the stream is closed
     * either way.
     */
    private void loadFile(String fileUrl) {
    	InputStream inStream = null;
        try {
            inStream = getInStream(fileUrl);
            wb = new HSSFWorkbook(inStream);
            sheet = wb.getSheetAt(0);
        } catch (Exception e) {
        	throw new KDBizException(e.getMessage());
        } finally {
            try {
                if (inStream != null) {
                	inStream.close();
                }
            } catch (IOException e) {}
        }
    }
    
    /**
     * out must really be a ByteArrayOutputStream, otherwise the cast throws ClassCastException.
     */
    public ByteArrayInputStream parse(OutputStream out) throws Exception {
	    ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
	    return new ByteArrayInputStream(baos.toByteArray());
    }
    
    /**
     * For dispatch orders the IDs are replaced by the source bill IDs of their entries, so the
     * sale orders behind the dispatch orders are what gets exported. The whole template block is
     * repeated for each sale order, in createtime order.
     */
    public void replaceExcelDate(Object[] orderIds, WFXOrderType type) {
    	Set<Object> saleOrderIds = new HashSet<Object>(Arrays.asList(orderIds));
    	if(WFXOrderType.DISPATCH_ORDER == type) {
    		saleOrderIds = QueryUtil.querySingleCol("mdr_dispatch_order", "itementry.sourcebillid", WebUtil.getIdQFilter(Arrays.asList(orderIds)).toArray());
    	}
		if(saleOrderIds == null || saleOrderIds.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("订单数据不存在，请刷新后重试！", "OrderExportUtil_5", "drp-mdr-common", new Object[0]));
		}
    	tempSheet = wb.createSheet(ResManager.loadKDString("订单数据", "OrderExportUtil_6", "drp-mdr-common", new Object[0]));
    	HSSFRow row = null,newRow = null;
    	int rowNum;
    	Set<String> keySet = new HashSet<String>();
    	Set<String> entryKeySet = new HashSet<String>();
    	Set<Integer> hasEntryRowSet = new HashSet<Integer>();
    	rowNum = sheet.getLastRowNum();
    	for(int i = 0; i <= rowNum; i++) {
    		findReplaceKey(i,keySet,entryKeySet,hasEntryRowSet);
    	}
    	String keystr = getStrFromSet(keySet);//主信息要替换的字段
    	String entrykeystr = getStrFromSet(entryKeySet);//明细信息要替换的字段
		DynamicObject[] saleOrderEntrys = new DynamicObject[0];
		// id is added to the queried fields because each order's entries are loaded by it.
		DynamicObjectCollection saleOrders = QueryServiceHelper.query("mdr_saleorder", keystr+",id", WebUtil.getIdQFilter(saleOrderIds).toArray(),"createtime");
		// tempIndex is not reset per order, so each order's block is written directly below the
		// previous one.
		int tempIndex = 0;
		for(DynamicObject saleOrder : saleOrders) {
			// Entries are sorted by entrywarehouse; a single order without entries aborts the
			// whole export.
			saleOrderEntrys = BusinessDataServiceHelper.load("mdr_saleorder_entry", entrykeystr,new QFilter("order","=",saleOrder.get("id")).toArray(),"entrywarehouse");
			if(saleOrderEntrys == null || saleOrderEntrys.length == 0) {
				throw new KDBizException(ResManager.loadKDString("订单商品分录数据不存在，请刷新确认后重试！", "OrderExportUtil_7", "drp-mdr-common", new Object[0]));
			}
	    	for(int i = 0, rowCount = sheet.getLastRowNum(); i <= rowCount ; i++) {
	    		row = sheet.getRow(i);
	    		if(row == null) {
	    			// An empty template row still advances the target index, so blank spacer rows
	    			// stay in the output.
	    			tempIndex++;
	    			continue;
	    		}
	    		if(hasEntryRowSet.contains(i)) {
	    			for(DynamicObject saleOrderEntry : saleOrderEntrys) {
	    				// The template row is copied first so style and merged cells exist;
	    				// replaceRowData then reads the placeholders from the template row and
	    				// writes values into the copy.
	    				copyRows(sheet, tempSheet, i, i, tempIndex);
		        		newRow = tempSheet.getRow(tempIndex);
		        		replaceRowData(row,newRow,saleOrder,saleOrderEntry);
		        		tempIndex++;
	    			}
	    		}else {
	    			copyRows(sheet, tempSheet, i, i, tempIndex);
	        		newRow = tempSheet.getRow(tempIndex);
	        		replaceRowData(row,newRow,saleOrder,null);
	        		tempIndex++;
	    		}
	    	}
		}
    	//copy列宽
    	for(int i = 0; i < sheet.getRow(0).getPhysicalNumberOfCells(); i++) {
    		tempSheet.setColumnWidth(i, sheet.getColumnWidth(i));
    	}
    	// Removing the template sheet leaves the filled sheet in its place in the downloaded file.
    	wb.removeSheetAt(0);
    }
    
    /**
     * Fills the template for one order. Dispatch orders read header and entries from the dispatch
     * entities directly, and the entries are loaded without a sort key.
     */
    public void replaceExcelDate(Object orderId, WFXOrderType type) {
    	tempSheet = wb.createSheet("data");
    	HSSFRow row = null,newRow = null;
    	int rowNum, tempIndex = 0;
    	Set<String> keySet = new HashSet<String>();
    	Set<String> entryKeySet = new HashSet<String>();
    	Set<Integer> hasEntryRowSet = new HashSet<Integer>();
    	rowNum = sheet.getLastRowNum();
    	for(int i = 0; i <= rowNum; i++) {
    		findReplaceKey(i,keySet,entryKeySet,hasEntryRowSet);
    	}
    	String keystr = getStrFromSet(keySet);
    	String entrykeystr = getStrFromSet(entryKeySet);
		DynamicObject saleOrder = null;
		DynamicObject[] saleOrderEntrys = new DynamicObject[0];
		if(WFXOrderType.DISPATCH_ORDER == type) {
			saleOrder = BusinessDataServiceHelper.loadSingle("mdr_dispatch_order",keystr, WebUtil.getIdQFilter(orderId).toArray());
			saleOrderEntrys = BusinessDataServiceHelper.load("mdr_dispatchorder_entry", entrykeystr,new QFilter("order","=",orderId).toArray());
		}else {	
			saleOrder = BusinessDataServiceHelper.loadSingle("mdr_saleorder",keystr, WebUtil.getIdQFilter(orderId).toArray());
			saleOrderEntrys = BusinessDataServiceHelper.load("mdr_saleorder_entry", entrykeystr,new QFilter("order","=",orderId).toArray());
		}
		if(saleOrder == null) {
			throw new KDBizException(ResManager.loadKDString("订单数据不存在，请刷新后重试！", "OrderExportUtil_5", "drp-mdr-common", new Object[0]));
		}
		if(saleOrderEntrys == null || saleOrderEntrys.length == 0) {
			throw new KDBizException(ResManager.loadKDString("订单商品分录数据不存在，请刷新确认后重试！", "OrderExportUtil_7", "drp-mdr-common", new Object[0]));
		}
    	// Example: template rows 0-2 where row 1 holds [..] tokens and the order has 3 entries
    	// give output rows 0, 1, 2, 3 (one per entry) and 4.
    	for(int i = 0, rowCount = sheet.getLastRowNum(); i <= rowCount ; i++) {
    		row = sheet.getRow(i);
    		if(row == null) {
    			tempIndex++;
    			continue;
    		}
    		if(hasEntryRowSet.contains(i)) {
    			for(DynamicObject saleOrderEntry : saleOrderEntrys) {
    				copyRows(sheet, tempSheet, i, i, tempIndex);
	        		newRow = tempSheet.getRow(tempIndex);
	        		replaceRowData(row,newRow,saleOrder,saleOrderEntry);
	        		tempIndex++;
    			}
    		}else {
    			copyRows(sheet, tempSheet, i, i, tempIndex);
        		newRow = tempSheet.getRow(tempIndex);
        		replaceRowData(row,newRow,saleOrder,null);
        		tempIndex++;
    		}
    	}
    	//copy列宽
    	for(int i = 0; i < sheet.getRow(0).getPhysicalNumberOfCells(); i++) {
    		tempSheet.setColumnWidth(i, sheet.getColumnWidth(i));
    	}
    	wb.removeSheetAt(0);
    }
    
    /**
     * Collects the bare field names of all tokens in template row i and records the row if it
     * holds any [..] token. Every non-empty cell must be text, because POI's getStringCellValue
     * throws on numeric cells.
     */
    private void findReplaceKey(int i, Set<String> keySet, Set<String> entryKeySet, Set<Integer> hasEntryRowSet) {
    	HSSFRow row = sheet.getRow(i);
		if(row == null) {
			return;
		}
    	HSSFCell cell;
		int columnNum = row.getLastCellNum();
		// getLastCellNum is one past the last cell, so the final pass finds a null cell and skips
		// it.
		for(int j = 0; j <= columnNum ; j++) {
			cell = row.getCell(j);
			if(cell == null) {
				continue;
			}
			String cellValue = cell.getStringCellValue();
				
			if(StringUtils.isNotEmpty(cellValue)) {
				String text = cellValue;
				String entryText = cellValue;
				Matcher orderm = orderPattern.matcher(text);
				Matcher entrym = entryPattern.matcher(entryText);
				while(orderm.find()){
				       String fieldKey = orderm.group(0);
				       int endIndex = fieldKey.length()-1;
				       // For "{qty|numeric}" the index of typeFlag is 4, so the field name is
				       // "qty". The index is never 0, because the token starts with its bracket.
				       int index = fieldKey.indexOf(typeFlag);
				       if(index>0)
				    	   endIndex = index;
				       String fieldName = fieldKey.substring(1,endIndex);//去头去尾除去'|'
				       keySet.add(fieldName);
				       // Removing the token and restarting the matcher on the shorter text finds
				       // each distinct token once; replace drops repeated copies of the same token
				       // together.
				       text = text.replace(fieldKey,"");
				       
				       orderm = orderPattern.matcher(text);
			    }
				while(entrym.find()) {
					// A single entry token anywhere in the row makes the whole row repeat once per
					// entry.
					hasEntryRowSet.add(i);
					String fieldKey = entrym.group(0);
					int endIndex = fieldKey.length()-1;
					int index = fieldKey.indexOf(typeFlag);
					if(index>0)
						endIndex = index;
				    String fieldName = fieldKey.substring(1,endIndex);//去头去尾
				    entryKeySet.add(fieldName);
				    entryText = entryText.replace(fieldKey,"");
			    
					entrym = entryPattern.matcher(entryText);
				}
			}
		}
    }
    
    /**
     * Joins the names with commas and no trailing comma; HashSet order is unspecified, and an
     * empty set gives "".
     */
    private String getStrFromSet(Set<String> set) {
    	StringBuilder keystr = new StringBuilder();
    	Iterator<String> it = set.iterator();
    	String item;
    	while(it.hasNext()) {
    		item = it.next();
			if(it.hasNext()) {
				keystr.append(item).append(',');
			}else{
				keystr.append(item);
			}
    	}
    	return keystr.toString();
    }
    
    /**
     * Header tokens are replaced first and entry tokens second, on the same growing text, so a
     * cell may mix both kinds. orderEntry is null for rows not recorded in hasEntryRowSet.
     */
    private void replaceRowData(HSSFRow row, HSSFRow newRow,DynamicObject order,DynamicObject orderEntry) {
    	HSSFCell cell,newCell;
		int columnNum = row.getLastCellNum();
		for(int j = 0; j <= columnNum ; j++) {
			cell = row.getCell(j);
			newCell = newRow.getCell(j);
			if(cell == null || newCell == null) {
				continue;
			}
			String type = "string";
			boolean hasField = false;
			String text,textType;
			int index;
			String cellValue = cell.getStringCellValue();
			if(StringUtils.isNotEmpty(cellValue)) {
				text = cellValue;
				Matcher orderm = orderPattern.matcher(text);
				while(orderm.find()){
					String token = orderm.group(0);
					index = token.indexOf(typeFlag);
					if(index > 0) {
						// Strips "|type" from the text and from the token, so "{qty|numeric}"
						// becomes the lookup token "{qty}" with type "numeric"; replace removes
						// every "|numeric" in the cell.
						textType = token.substring(index+1,token.length()-1);
						text = text.replace(typeFlag + textType,"");
						token = token.replace(typeFlag + textType,"");
						type = textType;
					}
					
					// The matcher is rebuilt after each replacement because the text it was
					// scanning has changed.
					text = replaceStr(text,token,order);
					
					orderm = orderPattern.matcher(text);
					hasField = true;
			    }
				Matcher entrym = entryPattern.matcher(text);
				while(entrym.find()){
					String token = entrym.group(0);
					index = token.indexOf(typeFlag);
					if(index > 0) {
						textType = token.substring(index+1,token.length()-1);
						text = text.replace(typeFlag + textType,"");
						token = token.replace(typeFlag + textType,"");
						type = textType;
					}
					text = replaceStr(text,token,orderEntry);
					
					entrym = entryPattern.matcher(text);
					hasField = true;
			    }
				if(hasField) {
					// One type applies to the whole cell, and the last |type seen wins. For
					// numeric, the fully replaced text is parsed as a double, e.g.
					// "{totalamount|numeric}" giving "1234.50"; text that is no number, such as
					// the "无" of a null field, is written as text.
					if(CellType.NUMERIC.equals(getCellType(type))) {
						try {
							newCell.setCellValue(Double.parseDouble(text));
						} catch (NumberFormatException e) {
							newCell.setCellValue(text);
						}
					}else {
						newCell.setCellValue(text);
					}
					
				}
			}
		}
    }
    
    /**
     * Unknown type names fall back to STRING; replaceRowData acts differently only for NUMERIC.
     */
    private CellType getCellType(String str) {
    	switch(str) {
    		case "numeric":
    			return CellType.NUMERIC;
    		case "string":
    			return CellType.STRING;
    		case "formula":
    			return CellType.FORMULA;
    		case "blank":
    			return CellType.BLANK;
    		case "boolean":
    			return CellType.BOOLEAN;
    		default:
    			return CellType.STRING;
    	}
    }
    
    /**
     * Strips the outer brackets to get the field name; a null value becomes the localized "无"
     * text. Every occurrence of the token in the string is replaced.
     */
    private String replaceStr(String str,String token,DynamicObject obj) {
    	//去头去尾除去'{','}'
    	String fieldName = token.substring(1,token.length()-1);
    	String fieldValueStr = ResManager.loadKDString("无", "OrderExportUtil_8", "drp-mdr-common", new Object[0]);
		String fieldValue = getStringForDynamicObject(obj,fieldName);
		if(fieldValue != null) {
			fieldValueStr = fieldValue;
		}
		return str.replace(token, fieldValueStr);
    }
    
    /**
     * Turns a field value into display text. Null stays null, so the caller can substitute its
     * default. Codes of passtype, receipt.taxtype and billingtype are mapped to localized names,
     * and unknown codes fall through to the generic formatting below.
     */
    private String getStringForDynamicObject(DynamicObject obj,String fieldName) {
    	String result = "";
    	Object value = obj.get(fieldName);
    	if(value == null) {
    		return null;
    	}
    	if("passtype".equals(fieldName)) {
    		//付款类型
    		if("A".equals(value)) {
    			return ResManager.loadKDString("款到放行", "OrderExportUtil_9", "drp-mdr-common", new Object[0]);
    		}else if("B".equals(value)){
    			return ResManager.loadKDString("分开收款", "OrderExportUtil_10", "drp-mdr-common", new Object[0]);
    		}else if("C".equals(value)){
    			return ResManager.loadKDString("汇总收款", "OrderExportUtil_11", "drp-mdr-common", new Object[0]);
    		}else if("D".equals(value)){
    			return ResManager.loadKDString("账期客户", "OrderExportUtil_12", "drp-mdr-common", new Object[0]);
    		}
    	}
    	if("receipt.taxtype".equals(fieldName)) {
    		//发票类型
    		if("1".equals(value)) {
    			return ResManager.loadKDString("普通发票", "OrderExportUtil_13", "drp-mdr-common", new Object[0]);
    		}else if("2".equals(value)){
    			return ResManager.loadKDString("专用发票", "OrderExportUtil_14", "drp-mdr-common", new Object[0]);
    		}else if("3".equals(value)){
    			return ResManager.loadKDString("电子发票", "OrderExportUtil_15", "drp-mdr-common", new Object[0]);
    		}
    	}
    	if("billingtype".equals(fieldName)) {
    		//客户开票类型
    		if("A".equals(value)) {
    			return ResManager.loadKDString("普票", "OrderExportUtil_16", "drp-mdr-common", new Object[0]);
    		}else if("B".equals(value)){
    			return ResManager.loadKDString("专票", "OrderExportUtil_17", "drp-mdr-common", new Object[0]);
    		}else if("C".equals(value)){
    			return ResManager.loadKDString("不开票", "OrderExportUtil_18", "drp-mdr-common", new Object[0]);
    		}
    	}
    	// Reference fields are shown by the referenced object's name.
    	if(value instanceof DynamicObject) {
    		DynamicObject o = obj.getDynamicObject(fieldName);
    		result = o.getString("name");
    	}else if(value instanceof Boolean){
    		boolean flag = obj.getBoolean(fieldName);
    		if(flag) {
    			result = ResManager.loadKDString("是", "OrderExportUtil_19", "drp-mdr-common", new Object[0]);
    		}else{
    			result = ResManager.loadKDString("否", "OrderExportUtil_20", "drp-mdr-common", new Object[0]);
    		}
    	}else if(value instanceof Timestamp){
    		Timestamp timestamp = (Timestamp) obj.get(fieldName);
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		if("entryconfirmarrivaldate".equals(fieldName)) {
    			formatter = new SimpleDateFormat("yyyy-MM-dd");
    		}
    		result = formatter.format(timestamp);
    	}else if(value instanceof Date){
    		Date date = obj.getDate(fieldName);
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    		result = formatter.format(date);
    	}else if(value instanceof BigDecimal) {
    		BigDecimal number = obj.getBigDecimal(fieldName);
    		// "qty" is checked first, so a field name holding both "qty" and "price" counts as a
    		// quantity. Example: qty 100.00 becomes 1E+2 after stripTrailingZeros and then "100"
    		// from toPlainString; amount 3.145 gives "3.15".
    		if(fieldName.indexOf("qty") != -1) {
    			number = number.stripTrailingZeros();
    		}else if(fieldName.indexOf("price") != -1 || fieldName.indexOf("amount") != -1) {
    			number = number.setScale(2, RoundingMode.HALF_UP);
    		}
    		result = number.toPlainString();
    	}else {
        	result = value.toString();
    	}
    	return result;
    }
    
	/**
	 * Serializes the whole workbook into memory, stores the bytes in the temp file cache under
	 * formName and returns the cache URL; an IOException is logged and rethrown as KDBizException.
	 */
	private String writeFile(HSSFWorkbook wb,String formName) {
    	ByteArrayOutputStream outStream = null;
    	ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(formName, inStream, 10000);
		} catch (IOException e) {
			log.error(e.getMessage());
			throw new KDBizException(e.getMessage());
		} finally {
			try {
				if(outStream != null)outStream.close();
				if(inStream != null)inStream.close();
			} catch (IOException e) {}
		}

	}
    
    private static String getTempFilename(String formName) {
		// The result has the form name-yyyyMMddHHmmss.xls, on the 24-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String currDateTime = dateFormat.format(new Date());
		return formName + "-" + currDateTime + ".xls";
	}
    
    /**
     * Shifts every row after copyRow down by rows, keeping their heights, which opens empty rows
     * directly below copyRow; nothing is shifted when copyRow is the last row.
     */
    public void insertCopyRow(HSSFSheet opSheet, int copyRow, int rows) {

        if (copyRow + 1 <= opSheet.getLastRowNum()) //插入行的不是最后一行  
            opSheet.shiftRows(copyRow + 1, opSheet.getLastRowNum(), rows, true, false);// 大于了copyRow移动rows行，且自动复制行高，不自动复制行  
        for (int i=0; i<rows; i++) {
            copyRow++;
        }
        return;
    }
    
    /**
     * 实现行数据的复制
     * @param fromSheet 操作的sheet
     * @param toSheet 目标的sheet
     * @param pStartRow 源数据开始行
     * @param pEndRow 源数据结束行
     * @param pPosition 目标row
     */
    public void copyRows(HSSFSheet fromSheet, HSSFSheet toSheet, int pStartRow, int pEndRow, int pPosition) {

        int targetRowFrom;
        int targetRowTo;
        int columnCount;
        CellRangeAddress region = null;

        // -1 for either bound makes the call a no-op.
        if ( pStartRow == -1 || pEndRow == -1 ) {
            return;
        }

        // 拷贝合并的单元格
        for ( int i = 0; i < fromSheet.getNumMergedRegions(); i++ ) {
            region = fromSheet.getMergedRegion(i);
            // Only merged regions lying wholly inside the copied rows are copied. Example: region
            // rows 3-3, pStartRow 3, pPosition 10 gives rows 10-10 with the same columns. Each
            // call adds new regions, so every repeated entry row gets its own merge.
            if ( ( region.getFirstRow() >= pStartRow )
                    && ( region.getLastRow() <= pEndRow ) ) {
                // 计算行偏移
                targetRowFrom = region.getFirstRow() - pStartRow + pPosition;
                targetRowTo = region.getLastRow() - pStartRow + pPosition;

                // 得到已复制的区域
                CellRangeAddress newRegion = region.copy();

                // 设置目标行
                newRegion.setFirstRow(targetRowFrom);
                newRegion.setFirstColumn(region.getFirstColumn());
                newRegion.setLastRow(targetRowTo);
                newRegion.setLastColumn(region.getLastColumn());

                // 将目标区域加入到合并区域中
                toSheet.addMergedRegion(newRegion);
            }
        }

        // 拷贝行并填充数据
        for ( int i = pStartRow; i <= pEndRow; i++ ) {
            final HSSFRow sourceRow = fromSheet.getRow(i);

            if ( sourceRow == null ) {
                continue;
            }

            columnCount = sourceRow.getLastCellNum();
            // The target row keeps the same offset from pPosition that the source row has from
            // pStartRow.
            final HSSFRow newRow = ( toSheet.createRow( pPosition - pStartRow + i ) );
            newRow.setHeight(sourceRow.getHeight());
            for ( int j = 0; j < columnCount; j++ ) {
                final HSSFCell templateCell = sourceRow.getCell(j);
                if (templateCell != null) {
                    final HSSFCell newCell = newRow.createCell(j);
                    copyCell(templateCell, newCell);
                }
            }
        }
    }

    /**
     * 实现复制单元格操作
     * @param templateCell
     * @param newCell
     */
    public void copyCell(HSSFCell templateCell, HSSFCell newCell) {
        newCell.setCellStyle(templateCell.getCellStyle());
        if(templateCell.getCellComment()!=null){
            newCell.setCellComment(templateCell.getCellComment());
        }
        CellType srcCellType = templateCell.getCellType();
        newCell.setCellType(srcCellType);
        String type = "string";
        String cellValue = templateCell.getStringCellValue();
        boolean hasField = false;
    	// Placeholder cells get style, comment and type but no value here. replaceRowData writes
    	// their value afterwards.
    	if(StringUtils.isNotEmpty(cellValue)) {
			String text = cellValue;
			Matcher orderm = orderPattern.matcher(text);
			while(orderm.find()){
				String token = orderm.group(0);
				text = text.replace(token, "");
				orderm = orderPattern.matcher(text);
				hasField = true;
		    }
			Matcher entrym = entryPattern.matcher(text);
			while(entrym.find()){
				String token = entrym.group(0);
				text = text.replace(token, "");
				entrym = entryPattern.matcher(text);
				hasField = true;
		    }
		}
		newCell.setCellType(getCellType(type));
		if(!hasField) {
			newCell.setCellValue(cellValue);
		}
    }
    
}
