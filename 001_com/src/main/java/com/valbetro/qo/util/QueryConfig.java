/*
 * Loads an XML configuration document from a URI and picks one row element, the one whose single
 * id child has text equal to a given query id. Parsed Documents can be kept in a static cache
 * keyed by URI, so every instance built from the same URI shares one DOM and sees the others'
 * edits. Read accessors return the text of uniquely named children of that row. Cursor-style
 * begin/fetch/get/end sequences walk repeated children (field, condition, aid or any tag) through
 * shared cursor fields, so only one walk per instance can be active at a time. Other methods turn
 * rows into maps; add, update or remove rows and nested children; and write the document or the
 * current row to a file after copying a timestamped backup.
 */
package com.valbetro.qo.util;

import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>Description: Query DOM Parser Utility</p>
 */

public class QueryConfig implements Serializable {
  /**
   * Maps a URI string to its parsed Document. It is read and written only when
   * SysPara.queryConfigCache is true, and it is shared by all instances.
   */
  static HashMap documentCache = new HashMap();
  /**
   * The row picked by the id-based constructors. The uri-only and Document constructors leave it
   * null, so the row accessors that dereference it throw NullPointerException there, and
   * getCurrentRow returns an empty map.
   */
  private Element rowElement = null;
  /**
   * The list being walked by the current begin/fetch/end sequence. Starting another walk, or
   * calling getFieldCnt or getConditionCnt, replaces it.
   */
  private NodeList elementList = null;
  /**
   * fdLength is the size of elementList when the walk began, and fdCurPos is the index of the next
   * element to fetch.
   */
  private int fdLength, fdCurPos;
  Document doc = null;
  /**
   * The element loaded by the last fetch. Every getField*, getCondition* and getConfigValue call
   * reads from it, so a successful fetch must come first, or the null here causes a
   * NullPointerException.
   */
  private Element fdElement = null;
  /**
   * Counts calls during a query-id walk so that its first item can be the row's own queryId; see
   * fetchOneQueryId and getQueryId.
   */
  private int queryidcnt = 0;
  private String queryId = null;
  private String uri = null;
  /**
   * These hold the row tag and the id tag given to the first constructor, and getAllRows() reuses
   * tagName. The bfresh constructor does not set them.
   */
  String tagName, tagIDName;
  private NodeList conditionList = null;
  static Logger logger=Logger.getLogger(QueryConfig.class.getName());

  /**
   * Leaves doc and rowElement null, so only methods that take no row or document can be used.
   */
  public QueryConfig() throws Exception {
  }

	/**
	 * Swaps in an empty cache, so later constructors parse again. Instances that already exist
	 * keep the Document they hold.
	 */
	public static void reload()
	{
		documentCache=new HashMap();
	}


  public QueryConfig(String queryId, String tagName, String tagIDName,
                     String uri) throws Exception {
    // Turns off external general and parameter entities before any parse done with this factory.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = null;

    this.queryId = queryId;
    this.tagName = tagName;
    this.tagIDName = tagIDName;
    this.uri = uri;
    // With caching off, this lookup is skipped and the URI is always parsed fresh.
    if(SysPara.queryConfigCache){
    doc = (Document) documentCache.get(uri);
    }
    if (doc==null){
    try {
      builder = factory.newDocumentBuilder();
      doc = builder.parse(uri);
      // A freshly parsed Document enters the cache only while caching is on.
      if(doc!=null&&SysPara.queryConfigCache){
        documentCache.put(uri,doc);
      }
    }
    catch (Exception e) {
      throw new QueryConfigException("Documentbuilder error! " + uri + " |" +
                                     e.getMessage());
    }
    }
    if (doc == null)
      throw new QueryConfigException("Documentbuilder error! doc null uri=" +
                                     uri);

    // getElementsByTagName searches all descendants of the root, so an element with the row tag
    // nested at any depth counts as a candidate row.
    NodeList rootNodeList = doc.getDocumentElement().getElementsByTagName(this.
        tagName);
    for (int i = 0; i < rootNodeList.getLength(); i++) {
      Element rowElement1 = (Element) rootNodeList.item(i);
      NodeList nl = rowElement1.getElementsByTagName(this.tagIDName);
      // A row is skipped when it has no id element or has several. The count covers descendants,
      // so an id tag inside a nested element also counts.
      if (nl.getLength() != 1)
        continue;
      Element tempElement = (Element) nl.item(0);
      // The id text is read from the first child without trimming. An empty id element has no
      // first child, so getNodeValue then throws NullPointerException.
      Text text = (Text) tempElement.getFirstChild();
      String val = text.getNodeValue();
      // The loop does not stop at a match, so when several rows share the id the last one wins.
      // Text such as " q1 " does not match "q1".
      if (queryId.equals(val)) {
        this.rowElement = rowElement1;
      }
    }
    if (this.rowElement == null) {
      throw new QueryConfigException("get " + this.tagIDName + " " + queryId +
                                     " 's config error!");
    }
  }

  public QueryConfig(String queryId, String tagName, String tagIDName,
                     String uri, boolean bfresh) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = null;
    Document oldDoc=null;
    // Unlike the first constructor, this one stores neither tagName nor tagIDName, so both fields
    // stay null.
    this.queryId = queryId;
    this.uri = uri;

    // With bfresh true the cache is not read, and the file is always parsed again.
    if (bfresh) {
      try {
        builder = factory.newDocumentBuilder();
        oldDoc = builder.parse(uri);

      }
      catch (Exception e) {
        throw new QueryConfigException("Documentbuilder error! " + uri + " |" +
                                       e.getMessage());
      }
    }
    else {//使用缓存机制
      // On a cache hit, doc is set directly and oldDoc stays null. On a miss, the file is parsed
      // into oldDoc.
      if(SysPara.queryConfigCache){
      doc = (Document) documentCache.get(uri);
      }
      if (doc==null){
      try {
        builder = factory.newDocumentBuilder();
        oldDoc= builder.parse(uri);
      }
      catch (Exception e) {
        throw new QueryConfigException("Documentbuilder error! " + uri + " |" +
                                       e.getMessage());
      }
      }
    }
    // Only a newly parsed Document is put into the cache, replacing any older entry for the URI.
    // Later cached constructors therefore see the refreshed DOM, while instances that already
    // exist keep the old one.
    if(oldDoc!=null){
	    if(SysPara.queryConfigCache){
	   		 documentCache.put(uri,oldDoc);
	    }
	    doc=oldDoc;
    }
    if (doc == null)
      throw new QueryConfigException("Documentbuilder error! " + uri);

    NodeList rootNodeList = doc.getDocumentElement().getElementsByTagName(
        tagName);
    for (int i = 0; i < rootNodeList.getLength(); i++) {
      Element rowElement1 = (Element) rootNodeList.item(i);
      NodeList nl = rowElement1.getElementsByTagName(tagIDName);
      if (nl.getLength() != 1)
        continue;
      Element tempElement = (Element) nl.item(0);
      Text text = (Text) tempElement.getFirstChild();
      String val = text.getNodeValue();
      if (queryId.equals(val)) {
        this.rowElement = rowElement1;
      }

    }
    if (this.rowElement == null) {

      // The tag and the id are joined without a space, e.g. "qidq1's config error!".
      throw new QueryConfigException("get " + tagIDName + queryId +
                                     "'s config error!");
    }

  }
  /**
   * Always parses the URI and never touches the cache. It returns a map from row index (as a
   * string) to id text. The index counts every row found, including skipped ones, so keys can have
   * gaps: if rows 0 and 2 have one id each and row 1 has none, the keys are "0" and "2".
   */
  public static HashMap getAllIds(String tagName,String id,String uri)throws Exception {
	  HashMap ids=new HashMap();
	    Document odoc=null;
	    try {
	      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      DocumentBuilder builder = null;
	      builder = factory.newDocumentBuilder();
	      odoc = builder.parse(uri);
	    }
	    catch (Exception e) {
	      throw new QueryConfigException("Documentbuilder error! " + uri + " |" +
	                                     e.getMessage());
	    }

	    if (odoc == null)
	      throw new QueryConfigException("Documentbuilder error! doc null uri=" +
	                                     uri);

	    NodeList rootNodeList = odoc.getDocumentElement().getElementsByTagName(tagName);
	    for (int i = 0; i < rootNodeList.getLength(); i++) {
	      Element rowElement1 = (Element) rootNodeList.item(i);
	      NodeList nl = rowElement1.getElementsByTagName(id);
	      if (nl.getLength() != 1)
	        continue;
	      Element tempElement = (Element) nl.item(0);
	      Text text = (Text) tempElement.getFirstChild();
	      ids.put(String.valueOf(i),text.getNodeValue());
	    }
	    return ids;

  }
  public String getQueryString() throws Exception {
    // Returns the trimmed text of the row's single statement child, or null when there is none.
    String queryString = getValue("statement");
    return queryString;
  }

  public String getOrderByString() throws Exception {

    // A missing order_by yields a single space, so the result can always be appended to SQL. With
    // the value "name desc" the result is " order by name desc".
    if (getValue("order_by") == null)
      return " ";
    else
      return " order by " + getValue("order_by");

  }

  public String getStyle() throws Exception {
    // Falls back to "auto" when the row has no single style child.
    if (getValue("style") == null)
      return "auto";
    else
      return getValue("style");
  }

  public String getAckJsp() throws Exception {
    return getValue("ackjsp");
  }

  public String getTopJsp() throws Exception {
    return getValue("topjsp");
  }

  public int getFieldCnt() throws Exception {
    // Counts every field descendant of the row. It also replaces the elementList that the cursor
    // walks use.
    elementList = rowElement.getElementsByTagName("field");
    return elementList.getLength();
  }

  public int getConditionCnt() throws Exception {
    elementList = rowElement.getElementsByTagName("condition");
    return elementList.getLength();
  }

  //for all tags
  public String beginGetConfig(String tagName) throws Exception {
    // Walks every descendant of the row named tagName. It returns "ok" even when there are no
    // matches, in which case the first fetch returns null.
    elementList = rowElement.getElementsByTagName(tagName);
    fdLength = this.elementList.getLength();
    this.fdCurPos = 0;
    return "ok";
  }

  public  String fetchOneConfig() {
    // Returns "ok" after loading the next element into fdElement, and null once all have been
    // fetched. With two matches, successive calls give "ok", "ok", null.
    if (this.fdCurPos >= this.fdLength)
      return null;
    this.fdElement = (Element) this.elementList.item(this.fdCurPos);
    this.fdCurPos++;
    return "ok";
  }

  public  String getConfigValue(String tagName) {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Returns the untrimmed text of the single descendant with this tag under the current element.
    // It returns null when the tag is missing, repeated or empty.
    nl = xmlElement.getElementsByTagName(tagName);
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public void endGetConfig() {
    // Clears the cursor so a later fetch returns null until a new begin call.
    this.elementList = null;
    this.fdLength = this.fdCurPos = 0;
    this.fdElement = null;
  }

  public String beginGetField() throws Exception {

    // Unlike beginGetConfig, this returns null when the row has no field elements. The cursor is
    // still reset, so fetching returns null.
    this.elementList = rowElement.getElementsByTagName("field");
    this.fdCurPos = 0;
    this.fdLength = this.elementList.getLength();
    if (this.elementList.getLength() < 1)
      return null;
    return "ok";
  }

  public  String fetchOneField() {
    // Has the same stepping rule as fetchOneConfig, over the field list.
    if (this.fdCurPos >= this.fdLength)
      return null;
    this.fdElement = (Element) this.elementList.item(this.fdCurPos);
    this.fdCurPos++;
    return "ok";
  }

  public  String getFieldCode() {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Reads the code tag under the current field in the same way as getConfigValue. Zero, two or
    // more matches, or an empty element, give null.
    nl = xmlElement.getElementsByTagName("code");
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public  String getFieldId() {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Uses the same lookup for the id tag of the current field. The text is returned untrimmed.
    nl = xmlElement.getElementsByTagName("id");
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public  String getFieldType() {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Uses the same lookup for the type tag of the current field.
    nl = xmlElement.getElementsByTagName("type");
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public  String getFieldName() {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Uses the same lookup for the name tag of the current field.
    nl = xmlElement.getElementsByTagName("name");
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public  String getFieldWidth() {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Uses the same lookup for the width tag. The value stays a string; no number is parsed here.
    nl = xmlElement.getElementsByTagName("width");
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public  String getFieldValue(String fieldTag) {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Uses the same lookup for a tag named by the caller, under the current field.
    nl = xmlElement.getElementsByTagName(fieldTag);
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null) {
        return null;
      }
      text = (Text) tempElement.getFirstChild();
      if (text == null) {
        return null;
      }
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public  String getFieldIsSeq() {
    NodeList nl = null;
    String v = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Uses the same lookup for the isseq tag of the current field.
    nl = xmlElement.getElementsByTagName("isseq");
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null)
        return null;
      text = (Text) tempElement.getFirstChild();
      if (text == null)
        return null;
      v = text.getNodeValue();
    }
    else {
      return null;
    }
    return v;
  }

  public void endGetField() {
    // Resets the shared cursor that the field walk used.
    this.elementList = null;
    this.fdLength = this.fdCurPos = 0;
    this.fdElement = null;
  }

  public String beginGetCondition() throws QueryConfigException {
    // Walks every condition descendant of the row and returns "ok" even when there are none.
    elementList = rowElement.getElementsByTagName("condition");
    this.fdLength = this.elementList.getLength();
    this.fdCurPos = 0;
    return "ok";
  }

  /**
   * fetchOneCondition
   */
  public  String fetchOneCondition() {
    // Has the same stepping rule as fetchOneField, over the condition list.
    if (this.fdCurPos >= this.fdLength)
      return null;
    this.fdElement = (Element) this.elementList.item(this.fdCurPos);
    this.fdCurPos++;
    return "ok";
  }

  /**
   * getConditionCode
   */
  public  String getConditionCode() {
    NodeList nl = null;
    Element tempElement = null;
    Element xmlElement = null;
    Text text = null;
    xmlElement = this.fdElement;
    // Unlike the field getters, this has no empty-element guard: a code element with no child
    // makes getNodeValue throw NullPointerException. Null is returned only when the tag count is
    // not exactly one.
    nl = xmlElement.getElementsByTagName("code");
    if (nl.getLength() == 1) {
      tempElement = (Element) nl.item(0);
      text = (Text) tempElement.getFirstChild();
      return text.getNodeValue();
    }
    else {
      return null;
    }
  }

  public  String getConditionValue(String valTag) {
    NodeList nl = null;
    Element tempElement = null;
    Element xmlElement = null;
    Text text = null;
    String v = null;
    xmlElement = this.fdElement;
    // Uses the same lookup as getConditionCode for a caller-named tag. An empty element likewise
    // throws NullPointerException.
    nl = xmlElement.getElementsByTagName(valTag);
    if (nl.getLength() == 1) {
      tempElement = (Element) nl.item(0);
      text = (Text) tempElement.getFirstChild();
      v = text.getNodeValue();
      return v;
    }
    else {
      return null;
    }
  }

  /**
   * Maps the operator keyword of a single node to its SQL form.
   * @param tmpl NodeList
   * @return String
   */
  private String toOperator(NodeList tmpl) {
    Text textTmp = null;

    // The keyword is compared after trimming, so " le " also maps to "<=". It returns null when
    // the list does not hold exactly one node.
    if (tmpl.getLength() == 1) {
      Element tmpe = (Element) tmpl.item(0);
      textTmp = (Text) tmpe.getFirstChild();
      if (textTmp.getNodeValue().trim().equals("le")) {
        return "<=";
      }
      else if (textTmp.getNodeValue().trim().equals("ge")) {
        return ">=";
      }
      else if (textTmp.getNodeValue().trim().equals("lt")) {
        return "<";
      }
      else if (textTmp.getNodeValue().trim().equals("gt")) {
        return ">";
      }
      else if (textTmp.getNodeValue().trim().equals("add")) {
        // The keyword "add" maps to an empty operator string.
        return "";
      }
      else {
        // Any other keyword is passed through with its original spacing, so "=" or " like " comes
        // back exactly as written.
        return textTmp.getNodeValue();
      }
    }
    else {
      return null;
    }
  }

  /**
   * getConditionExpr
   */
  public  String getConditionExpr() {
    Element xmlElement = fdElement;

    // Maps the current condition's expr tag through toOperator; for example, "ge" gives ">=".
    NodeList exprList = xmlElement.getElementsByTagName("expr");
    return toOperator(exprList);
  }

  public String getOrConditionExpr() {
    Element xmlElement = fdElement;

    // Applies the same mapping to the or_expr tag of the current condition.
    NodeList exprList = xmlElement.getElementsByTagName("or_expr");
    return toOperator(exprList);
  }

  /**
   * getConditionAdditional
   * @return String
   */
  public  String getConditionAdditional() {
    NodeList nl = null;
    Element tempElement = null;
    Element xmlElement = null;
    Text text = null;

    xmlElement = this.fdElement;
    // Returns the additional text of the current condition untrimmed. An empty additional element
    // throws NullPointerException.
    nl = xmlElement.getElementsByTagName("additional");
    if (nl.getLength() == 1) {
      tempElement = (Element) nl.item(0);
      text = (Text) tempElement.getFirstChild();
      return text.getNodeValue();
    }
    else {
      return null;
    }
  }

  /**
   * getConditionId
   * @return String
   */
  public  String getConditionId() {
    NodeList nl = null;
    Element tempElement = null;
    Element xmlElement = null;
    Text text = null;

    xmlElement = this.fdElement;
    // Returns the id text of the current condition, or null unless exactly one id descendant
    // exists.
    nl = xmlElement.getElementsByTagName("id");
    if (nl.getLength() == 1) {
      tempElement = (Element) nl.item(0);
      text = (Text) tempElement.getFirstChild();
      return text.getNodeValue();
    }
    else {
      return null;
    }
  }

  public  String getConditionType() {
    NodeList nl = null;
    Element tempElement = null;
    Element xmlElement = null;
    Text text = null;

    xmlElement = this.fdElement;
    // Returns the type text of the current condition, or null unless exactly one type descendant
    // exists.
    nl = xmlElement.getElementsByTagName("type");
    if (nl.getLength() == 1) {
      tempElement = (Element) nl.item(0);
      text = (Text) tempElement.getFirstChild();
      return text.getNodeValue();
    }
    else {
      return null;
    }
  }

  /**
   * endGetCondition
   */
  public void endGetCondition() {
    // Resets the shared cursor that the condition walk used.
    this.elementList = null;
    this.fdLength = this.fdCurPos = 0;
    this.fdElement = null;
  }

  /**
   * beginGetQueryId
   */
  public String beginGetQueryId() throws Exception {
    // Collects the row's aid descendants and clears queryidcnt, so the next fetch starts the
    // special first step.
    elementList = rowElement.getElementsByTagName("aid");
    this.fdLength = this.elementList.getLength();
    this.fdCurPos = 0;
    this.queryidcnt = 0;
    return "ok";
  }

  /**
   * fetchOneQueryId
   * @return String
   */
  public  String fetchOneQueryId() {
    // The first fetch only bumps queryidcnt from 0 to 1 and returns "ok" without advancing, so the
    // walk's first item is the row's own queryId. Later fetches step through the aid elements.
    if (this.queryidcnt++ == 0) {
      return "ok";
    }
    if (this.fdCurPos >= this.fdLength)
      return null;
    this.fdElement = (Element) this.elementList.item(this.fdCurPos);
    this.fdCurPos++;

    return "ok";
  }

  /**
   * getQueryId
   * @return String
   */
  public  String getQueryId() {
    // Trace: begin (count 0), then fetch (count 1, "ok"), then getQueryId (count 2, returns
    // queryId), then fetch (count 3, loads aid[0]), then getQueryId (count 4, returns aid[0]'s
    // text). Only a call made while the count is 1 returns the stored queryId; every other call
    // reads fdElement.
    if (this.queryidcnt++ == 1) {
      return this.queryId;
    }
    else {
      return ( ( (Text) this.fdElement.getFirstChild()).getNodeValue());
    }
  }

  /**
   * endGetQueryId
   */
  public void endGetQueryId() {
    // Also clears queryidcnt so that a new walk can report the stored queryId first again.
    this.elementList = null;
    this.fdLength = this.fdCurPos = 0;
    this.fdElement = null;
    this.queryidcnt = 0;
  }

  //get the dom
  public Document getDoc() {
    return this.doc;
  }

  public String getValue(String name) throws Exception {
    Text text = null;
    String v = null;
    // Returns null unless exactly one descendant has this exact name. The value is trimmed, so "
    // select 1 " becomes "select 1". An empty element also gives null.
    NodeList nl = rowElement.getElementsByTagName(name);
    if (nl.getLength() != 1) {
      if (rowElement.getElementsByTagName(name.toLowerCase()).getLength() != 1
          && rowElement.getElementsByTagName(name.toUpperCase()).getLength() != 1)
        return null;
      return null;
    }
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null) {
        return null;
      }
      text = (Text) tempElement.getFirstChild();
      if (text == null || text.getNodeValue() == null) {
        return null;
      }
      v = text.getNodeValue().trim();
    }
    else {
      return null;
    }
    return v;
  }

  public long getLongValue(String name, long v) throws Exception {
    // A missing or blank value is replaced by the default. With default 30 and no timeout tag,
    // "30" is parsed to 30. Non-numeric text makes Long.valueOf throw NumberFormatException.
    String s = getValue(name);
    if (s == null) {
      s = String.valueOf(v);
    }
    if (s.trim().length() == 0) {
      s = String.valueOf(v);
    }
    return java.lang.Long.valueOf(s).longValue();
  }

  public int getIntValue(String name, int v) throws Exception {
    // Has the same fallback as getLongValue, parsing with Integer.valueOf. Text outside the int
    // range throws NumberFormatException.
    String s = getValue(name);
    if (s == null) {
      s = String.valueOf(v);
    }
    if (s.trim().length() == 0) {
      s = String.valueOf(v);
    }
    return java.lang.Integer.valueOf(s).intValue();
  }

  public boolean getBoolValue(String name, boolean v) throws Exception {
    // Boolean.valueOf is true only for "true" in any letter case, so a present value such as "yes"
    // gives false even when the default is true. The default applies only when the tag is missing
    // or blank.
    String s = getValue(name);
    if (s == null) {
      s = String.valueOf(v);
    }
    if (s.trim().length() == 0) {
      s = String.valueOf(v);
    }
    return java.lang.Boolean.valueOf(s).booleanValue();
  }

  public int removeValue(String name) throws Exception{
    // Tries the exact name, then lower case, then upper case, each requiring exactly one match,
    // and throws when none fits. removeChild needs the match to be a direct child of the row; a
    // deeper match makes the DOM throw a DOMException.
    NodeList nl = rowElement.getElementsByTagName(name);
    if (nl.getLength() != 1) {
      nl = rowElement.getElementsByTagName(name.toLowerCase());
      if (nl.getLength() != 1) {
        nl = rowElement.getElementsByTagName(name.toUpperCase());
        if (nl.getLength() != 1)
          throw new Exception(
              "could not find node by name " + name);
      }
    }
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      rowElement.removeChild(tempElement);
    }
    else {
       // duplate name
    }
    return 0;
  }

  public int addValue(String name, String value) throws Exception{

    // Always appends a new element at the end of the row without looking for one already there. A
    // second call for the same name leaves two elements, which getValue then reports as null.
    Element newelement = doc.createElement(name);
    newelement.appendChild(doc.createTextNode(value));
    rowElement.appendChild(newelement);
    return 0;
  }

  public int setValue(String name, String value) throws Exception {
    // Only exactly one exact-name match is updated in place. In every other case, including a
    // single lower- or upper-case match, a new element under the given name is appended; for
    // example, with two <x> already present, a third is added.
    NodeList nl = rowElement.getElementsByTagName(name);
    if (nl.getLength() != 1) {
      nl = rowElement.getElementsByTagName(name.toLowerCase());
      if (nl.getLength() != 1) {
        nl = rowElement.getElementsByTagName(name.toUpperCase());
        if (nl.getLength() != 1)
          return addValue(name, value);
        else
           return addValue(name, value);
      } else
    	return addValue(name, value);
    } 
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      // An element with no child text is removed and appended again with the value, which moves it
      // to the end of the row.
      if (tempElement == null) {
        removeValue(name);
       return addValue(name,value);
      }
      Text text = (Text) tempElement.getFirstChild();
      if (text == null) {
       removeValue(name);
       return addValue(name,value);
      }
       text.setNodeValue(value);
    }
    else {
       // duplate name exception
       throw new Exception("duplicated "+name + "exists!");

    }
     return 0;
  }

  /**
   * 将DOM输出到文件
   * @param filename
   * @throws Exception
   */
  public void saveToFile(String filename) throws Exception {
    // Writes the whole Document. The current file is first copied to SysPara.baseRealParentPath +
    // "tmp/" + name + "." + timestamp + ".bak"; for example, /cfg/query.xml is copied to
    // tmp/query.xml.<timestamp>.bak. If the transform fails, the backup is copied back and the
    // exception is rethrown.
    DOMSource ds = new DOMSource(getDoc());
    String curdate = DateHelper.getCurDateLongestString();
    String tmpdir = SysPara.baseRealParentPath + "tmp/";
    File f = new File(filename);
    ComUtil.copyFile(filename, tmpdir + f.getName() + "." + curdate + ".bak");
     try {
       StreamResult sr = new StreamResult(new File(filename));
       Transformer transformer = TransformerFactory.newInstance().newTransformer();
       Properties properties = transformer.getOutputProperties();
       // The output is encoded as gb2312 and declared as XML version 1.0.
       properties.setProperty(OutputKeys.ENCODING,"gb2312");
       properties.setProperty(OutputKeys.VERSION,"1.0");

       transformer.setOutputProperties(properties);
       transformer.transform(ds, sr);
    }
      catch (Exception ex) {
        //roll back
       ComUtil.copyFile(tmpdir + f.getName() + "." + curdate + ".bak", filename);
       throw ex;
    }
  }

  /**
   * Writes only the current row, wrapped in a new rootTag element. A copy of rowElement is
   * appended, so the row stays in the loaded document.
   */
  public void saveNLToFile(String rootTag, String filename) throws Exception {
    // The root element is created by doc but never attached to it. A deep clone of the row goes
    // under it, so the loaded DOM is unchanged.
    Element root = doc.createElement(rootTag);
   Text enter=doc.createTextNode("\n");
   root.appendChild(enter);
   // The same Text node is appended three times, and each appendChild moves it, so the root ends
   // up holding the row copy followed by one newline.
   root.appendChild(enter);
   root.appendChild(rowElement.cloneNode(true));
   root.appendChild(enter);

    DOMSource ds = new DOMSource(root);
    String curdate = DateHelper.getCurDateLongestString();
    String tmpdir = SysPara.baseRealParentPath + "tmp/";
    File f = new File(filename);
    // Uses the same backup-and-restore sequence as saveToFile, applied to the single-row output.
    ComUtil.copyFile(filename, tmpdir + f.getName() + "." + curdate + ".bak");
    try {
      StreamResult sr = new StreamResult(new File(filename));
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      Properties properties = transformer.getOutputProperties();
      properties.setProperty(OutputKeys.ENCODING,"gb2312");
      properties.setProperty(OutputKeys.VERSION,"1.0");

      transformer.setOutputProperties(properties);
      transformer.transform(ds, sr);
    }
    catch (Exception ex) {
      //roll back
      ComUtil.copyFile(tmpdir + f.getName() + "." + curdate + ".bak", filename);
      throw ex;
    }
  }


  public String getURI() {
    return this.uri;
  }

  /**
   * Loads (or fetches from the cache) only the Document and picks no row. Row-based accessors are
   * unusable; the methods that take a row tag or id work.
   */
  public QueryConfig(String uri) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = null;
    this.uri = uri;
    if(SysPara.queryConfigCache){
    doc = (Document) documentCache.get(uri);
    }
    if (doc==null){
    try {
      builder = factory.newDocumentBuilder();
      doc = builder.parse(uri);
      if(doc!=null&&SysPara.queryConfigCache){
    	  documentCache.put(uri,doc);
      }
    }
    catch (Exception e) {
      throw new QueryConfigException("Documentbuilder error! " + uri + " |" +
                                     e.getMessage());
    }
    }
    if (doc == null)
      throw new QueryConfigException("Documentbuilder error! doc null uri=" +
                                     uri);
  }

  /**
   * Wraps a caller-supplied Document without caching it. uri is still null, so the error message
   * shows "null".
   */
  public QueryConfig(Document doc) throws Exception {
	this.doc=doc;
   if (doc == null)
     throw new QueryConfigException("Document error! doc null uri=" +
                                    uri);

 }

  /**
   * Looks at each row at any depth. Among its direct children it collects the value of those named
   * idname that have exactly one child node; for example, <row><id>7</id></row> adds "7".
   * Whitespace "#text" nodes are skipped.
   */
  public ArrayList getAllRowIds(String rootnodetag, String idname) {
    ArrayList rt = new ArrayList();
    NodeList rootNodeList = doc.getDocumentElement().getElementsByTagName(rootnodetag);
    for (int i = 0; i < rootNodeList.getLength(); i++) {
      //get the nodes under one rootnode
      Element rowele = (Element) rootNodeList.item(i);
      NodeList rowchildlist = rowele.getChildNodes();
      for (int j = 0; j < rowchildlist.getLength(); j++) {
        Node cnode = rowchildlist.item(j);
        if (cnode.getNodeName().equals("#text")) {
          continue;
        }
        NodeList cntlist = cnode.getChildNodes();
        if (cntlist.getLength() == 1) {
          Node chlddd = cntlist.item(0);
          if (cnode.getNodeName().equals(idname)) {
            rt.add(chlddd.getNodeValue());
          }
        }
      }
    }
    return rt;
  }
  //只处理一层
  public int removeSpecificRow(String id,String rowtag,String idkeytag){
	  Element findRow=null;
	  Element dx = doc.getDocumentElement();
	  NodeList rows = dx.getElementsByTagName(rowtag);
	  for (int i = 0; i < rows.getLength(); i++) {
		  Element e = (Element) rows.item(i);
		  NodeList nl = e.getElementsByTagName(idkeytag);
		  if (nl.getLength() != 1) {
			  continue;
		  }
      	Element tmpel = (Element) nl.item(0);
      	Text ttt = (Text) tmpel.getFirstChild();
      	String rv = ttt.getNodeValue();
      	if (id.equals(rv)) {
      		findRow=e;
      	}
	  }
	  if (findRow!=null){
		  dx.removeChild(findRow);
	  }
	  
	  return 0;
  }
 //只处理一层
  public HashMap getSpecificRow(String id,String rowtag,String idkeytag){
	  // Uses the same last-match-wins row search as removeSpecificRow. An unmatched id yields an
	  // empty map.
	  Element findRow=null;
	  Element dx = doc.getDocumentElement();
	  HashMap map=new HashMap();
	  NodeList rows = dx.getElementsByTagName(rowtag);
	  for (int i = 0; i < rows.getLength(); i++) {
		  Element e = (Element) rows.item(i);
		  NodeList nl = e.getElementsByTagName(idkeytag);
		  if (nl.getLength() != 1) {
			  continue;
		  }
      	Element tmpel = (Element) nl.item(0);
      	Text ttt = (Text) tmpel.getFirstChild();
      	String rv = ttt.getNodeValue();
      	if (id.equals(rv)) {
      		findRow=e;
      	}
	  }
	  if (findRow==null)
		  return map;
	  // A direct child with one child node maps its name to that node's value. A child with
	  // several nodes (e.g. text, <a>x</a>, text) becomes a map of its own single-child children,
	  // such as {a=x}, added to a list under the child's name. Repeated <item> groups therefore
	  // give item=[{a=x},{a=y}]. Elements with no child nodes are left out.
	  NodeList rowchildlist = findRow.getChildNodes();
	  for (int j = 0; j < rowchildlist.getLength(); j++) {
	    Node cnode = rowchildlist.item(j);
	    if (cnode.getNodeName().equals("#text")) {
	      continue;
	    }

	    NodeList cntlist = cnode.getChildNodes();
	    if (cntlist.getLength() == 1) {
	      Node chlddd = cntlist.item(0);
	      map.put(cnode.getNodeName(),chlddd.getNodeValue());
	    }
	    else if (cntlist.getLength()>1){
	    	ArrayList list=null;
	    	if (map.containsKey(cnode.getNodeName())) {
	    		list=(ArrayList)map.get(cnode.getNodeName());
	    	}else 
	    		list=new ArrayList();
	    	HashMap hm=new HashMap();
	    	for (int k = 0; k < cntlist.getLength(); k++) {
	    	    Node cnode1 = cntlist.item(k);
	    	    if (cnode1.getNodeName().equals("#text")) {
	    	      continue;
	    	    }

	    	    NodeList cntlist1 = cnode1.getChildNodes();
	    	    if (cntlist1.getLength() == 1) {
	    	      Node chlddd = cntlist1.item(0);
	    	      hm.put(cnode1.getNodeName(),chlddd.getNodeValue());
	    	    }
	    	}
	    	list.add(hm);
	    	// The list is stored only the first time; later groups with the same name are added to
	    	// that same list object.
	    	if (!map.containsKey(cnode.getNodeName()))
	    		map.put(cnode.getNodeName(),list);
	    }
	  }
	  return map;
  }
//只处理一层
  public HashMap getCurrentRow(){
	  HashMap map=new HashMap();
	 
	  // Converts rowElement with the same rules as getSpecificRow, and returns an empty map when
	  // no row was picked.
	  if (rowElement==null)
		  return map;
	  NodeList rowchildlist = rowElement.getChildNodes();
	  for (int j = 0; j < rowchildlist.getLength(); j++) {
	    Node cnode = rowchildlist.item(j);
	    if (cnode.getNodeName().equals("#text")) {
	      continue;
	    }

	    NodeList cntlist = cnode.getChildNodes();
	    if (cntlist.getLength() == 1) {
	      Node chlddd = cntlist.item(0);
	      map.put(cnode.getNodeName(),chlddd.getNodeValue());
	    }
	    else if (cntlist.getLength()>1){
	    	ArrayList list=null;
	    	if (map.containsKey(cnode.getNodeName())) {
	    		list=(ArrayList)map.get(cnode.getNodeName());
	    	}else 
	    		list=new ArrayList();
	    	HashMap hm=new HashMap();
	    	for (int k = 0; k < cntlist.getLength(); k++) {
	    	    Node cnode1 = cntlist.item(k);
	    	    if (cnode1.getNodeName().equals("#text")) {
	    	      continue;
	    	    }

	    	    NodeList cntlist1 = cnode1.getChildNodes();
	    	    if (cntlist1.getLength() == 1) {
	    	      Node chlddd = cntlist1.item(0);
	    	      hm.put(cnode1.getNodeName(),chlddd.getNodeValue());
	    	    }
	    	}
	    	list.add(hm);
	    	if (!map.containsKey(cnode.getNodeName()))
	    		map.put(cnode.getNodeName(),list);
	    }
	  }
	  return map;
  }

  //如果有多个，放到ArrayList中去，多余2层不支持
  public ArrayList getAllRows() {
    // Converts every element named by the tagName field, at any depth, into a map, and returns
    // them in document order. Unlike getSpecificRow, a child with no child nodes takes the group
    // branch, so <note/> gives note=[{}].
    ArrayList rt = new ArrayList();
    Element dx = doc.getDocumentElement();
    NodeList nl = dx.getElementsByTagName(tagName);
    for (int i = 0; i < nl.getLength(); i++) {
      Element e = (Element) nl.item(i);
      NodeList rowchildlist = e.getChildNodes();
      HashMap map = new HashMap();
      for (int j = 0; j < rowchildlist.getLength(); j++) {
        Node cnode = rowchildlist.item(j);
        if (cnode.getNodeName().equals("#text")) {
          continue;
        }

        NodeList cntlist = cnode.getChildNodes();
        if (cntlist.getLength() == 1) {
          Node chlddd = cntlist.item(0);
          map.put(cnode.getNodeName(),chlddd.getNodeValue());
        }
        else {
        	ArrayList list=null;
        	if (map.containsKey(cnode.getNodeName())) {
        		list=(ArrayList)map.get(cnode.getNodeName());
        	}else 
        		list=new ArrayList();
        	HashMap hm=new HashMap();
        	for (int k = 0; k < cntlist.getLength(); k++) {
        	    Node cnode1 = cntlist.item(k);
        	    if (cnode1.getNodeName().equals("#text")) {
        	      continue;
        	    }

        	    NodeList cntlist1 = cnode1.getChildNodes();
        	    if (cntlist1.getLength() == 1) {
        	      Node chlddd = cntlist1.item(0);
        	      hm.put(cnode1.getNodeName(),chlddd.getNodeValue());
        	    }
        	}
        	list.add(hm);
        	if (!map.containsKey(cnode.getNodeName()))
        		map.put(cnode.getNodeName(),list);
        }
      }
      rt.add(map);
    }
    return rt;
  }
  
  public ArrayList getAllRows(String ti) {
	    // Uses the same conversion as getAllRows(), with the row tag passed in instead of taken
	    // from the field.
	    ArrayList rt = new ArrayList();
	    Element dx = doc.getDocumentElement();
	    NodeList nl = dx.getElementsByTagName(ti);
	    for (int i = 0; i < nl.getLength(); i++) {
	      Element e = (Element) nl.item(i);
	      NodeList rowchildlist = e.getChildNodes();
	      HashMap map = new HashMap();
	      for (int j = 0; j < rowchildlist.getLength(); j++) {
	        Node cnode = rowchildlist.item(j);
	        if (cnode.getNodeName().equals("#text")) {
	          continue;
	        }

	        NodeList cntlist = cnode.getChildNodes();
	        if (cntlist.getLength() == 1) {
	          Node chlddd = cntlist.item(0);
	          map.put(cnode.getNodeName(),chlddd.getNodeValue());
	        }
	        else {
	        	ArrayList list=null;
	        	if (map.containsKey(cnode.getNodeName())) {
	        		list=(ArrayList)map.get(cnode.getNodeName());
	        	}else 
	        		list=new ArrayList();
	        	HashMap hm=new HashMap();
	        	for (int k = 0; k < cntlist.getLength(); k++) {
	        	    Node cnode1 = cntlist.item(k);
	        	    if (cnode1.getNodeName().equals("#text")) {
	        	      continue;
	        	    }

	        	    NodeList cntlist1 = cnode1.getChildNodes();
	        	    if (cntlist1.getLength() == 1) {
	        	      Node chlddd = cntlist1.item(0);
	        	      hm.put(cnode1.getNodeName(),chlddd.getNodeValue());
	        	    }
	        	}
	        	list.add(hm);
	        	if (!map.containsKey(cnode.getNodeName()))
	        		map.put(cnode.getNodeName(),list);
	        }
	      }
	      rt.add(map);
	    }
	    return rt;
	  }
  private int removeChildElement(Element rowElement, String name) throws Exception {
    // Has the same lookup as removeValue, but works on the given row and returns 0 instead of
    // throwing when nothing matches.
    NodeList nl = rowElement.getElementsByTagName(name);
    if (nl.getLength() != 1) {
      nl = rowElement.getElementsByTagName(name.toLowerCase());
      if (nl.getLength() != 1) {
        nl = rowElement.getElementsByTagName(name.toUpperCase());
        if (nl.getLength() != 1)
          return 0;
      }
    }
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      rowElement.removeChild(tempElement);
    }
    else {
      // duplate name
    }
    return 0;
  }

  private int appendChildElement(Element rowElement,String name, String value) throws Exception{
      // The newline and tab are added before the new element so that it starts on its own indented
      // line. It returns 1.
      Text enter=doc.createTextNode("\n");
      Text tab=doc.createTextNode("\t");
      rowElement.appendChild(enter);
      rowElement.appendChild(tab);
    Element newelement = doc.createElement(name);
    newelement.appendChild(doc.createTextNode(value));
    rowElement.appendChild(newelement);
    return 1;
  }

  private int setChildElementValue(Element rowElement,String name, String value) throws Exception {
    // Follows the same rules as setValue, but on the given row and through the indenting append.
    // It returns 1 when a value is set or appended.
    NodeList nl = rowElement.getElementsByTagName(name);
    if (nl.getLength() != 1) {
      nl = rowElement.getElementsByTagName(name.toLowerCase());
      if (nl.getLength() != 1) {
        nl = rowElement.getElementsByTagName(name.toUpperCase());
        if (nl.getLength() != 1)
          return appendChildElement(rowElement,name,value);
        else
          return appendChildElement(rowElement,name,value);
      } else
        return appendChildElement(rowElement,name,value);
    }
    if (nl.getLength() == 1) {
      Element tempElement = (Element) nl.item(0);
      if (tempElement == null) {
        removeChildElement(rowElement,name);
       return appendChildElement(rowElement,name,value);
      }
      Text text = (Text) tempElement.getFirstChild();
      if (text == null) {
       removeChildElement(rowElement,name);
       return appendChildElement(rowElement,name,value);
      }
       text.setNodeValue(value);
    }
    else {
       // duplate name exception
       throw new Exception("duplicated "+name + "exists!");

    }
     return 1;
  }

  public int updateStringFieldsInRow(String idValue, String rowTag,
                                     String idKeyTag, HashMap values) throws
      Exception {
    // The search keeps the last row whose single idKeyTag text equals idValue. It throws when
    // there is none.
    Element findRow = null;
    Element dx = doc.getDocumentElement();
    NodeList rows = dx.getElementsByTagName(rowTag);
    for (int i = 0; i < rows.getLength(); i++) {
      Element e = (Element) rows.item(i);
      NodeList nl = e.getElementsByTagName(idKeyTag);
      if (nl.getLength() != 1) {
        continue;
      }
      Element tmpel = (Element) nl.item(0);
      Text ttt = (Text) tmpel.getFirstChild();
      String rv = ttt.getNodeValue();
      if (idValue.equals(rv)) {
        findRow = e;
      }
    }
    if (findRow == null)
      throw new Exception("No row id=" + idValue + " existed!");
    for (Iterator it = values.keySet().iterator(); it.hasNext(); ) {
      String key = (String) it.next();
      Object o = values.get(key);
      // Null values are skipped, and so are values whose class name lacks "String"; an Integer
      // value, for example, is ignored. Each remaining key is set through setChildElementValue.
      if (o == null|| o.getClass().getName().indexOf("String") == -1)
        continue;

      String value = (String) o;
      setChildElementValue(findRow, key, value);
    }

    return 1;

  }

  public int addRow(String idValue, String rowTag,
                                     String idKeyTag, HashMap values) throws Exception {
    // The duplicate check uses getAllRowIds, so only id tags that are direct children of existing
    // rows count.
    ArrayList list=getAllRowIds(rowTag,idKeyTag);
    if (list.contains(idValue)){
      throw new Exception("A row with id=" + idValue + " alreay existed!");

    }
    // The new row starts with a newline and a tab before its id element, and a newline is appended
    // to the root after it for layout.
    Element newEle=doc.createElement(rowTag);
    Text text=doc.createTextNode("\n");
    newEle.appendChild(text);
    text=doc.createTextNode("\t");
    newEle.appendChild(text);
    Element idele=doc.createElement(idKeyTag);
    text=doc.createTextNode(idValue);
    idele.appendChild(text);
    newEle.appendChild(idele);
    Element dx = doc.getDocumentElement();
    dx.appendChild(newEle);
    text=doc.createTextNode("\n");
    dx.appendChild(text);
    // This writes the id into the caller's map. Because the new row is the last match,
    // updateStringFieldsInRow updates that row, resetting the id text and adding the other string
    // fields.
    values.put(idKeyTag,idValue);
    return updateStringFieldsInRow(idValue,rowTag,idKeyTag,values);
  }

//暂时只支持只有两层结构的，未支持多个
  public int removeChildInRow(String idValue,String rowTag,String idKeyTag,String childTag,String keyInChildTag,String keyInChildValue)throws Exception {
       // Finds the last matching row and returns 0 when there is none. Only direct children that
       // have more than one child node and whose name matches childTag ignoring case are
       // inspected.
       Element findRow = null;
       Element dx = doc.getDocumentElement();

       NodeList rows = dx.getElementsByTagName(rowTag);
       for (int i = 0; i < rows.getLength(); i++) {
         Element e = (Element) rows.item(i);
         NodeList nl = e.getElementsByTagName(idKeyTag);
         if (nl.getLength() != 1) {
           continue;
         }
         Element tmpel = (Element) nl.item(0);
         Text ttt = (Text) tmpel.getFirstChild();
         String rv = ttt.getNodeValue();
         if (idValue.equals(rv)) {
           findRow = e;
         }
       }
       if (findRow==null)
         return 0;
    	NodeList rowchildlist = findRow.getChildNodes();
    	for (int j = 0; j < rowchildlist.getLength(); j++) {
    	    Node cnode = rowchildlist.item(j);
    	    if (cnode.getNodeName().equals("#text")) {
    	      continue;
    	    }

    	    NodeList cntlist = cnode.getChildNodes();
    	    if (cntlist.getLength() == 1) {
    	       continue;
    	    }
    	    if (cnode.getNodeName().equalsIgnoreCase(childTag)) {
    	    	for (int k = 0; k < cntlist.getLength(); k++) {
    	    	    Node cnode1 = cntlist.item(k);
    	    	    if (cnode1.getNodeName().equals("#text")) {
    	    	      continue;
    	    	    }

    	    	    NodeList cntlist1 = cnode1.getChildNodes();
    	    	    if (cntlist1.getLength() == 1) {
    	    	      Node chlddd = cntlist1.item(0);
    	    	      // A match needs a direct grandchild whose tag and single text both equal the
    	    	      // given key and value, ignoring case. The whole child element is then
    	    	      // removed from the row.
    	    	      if (cnode1.getNodeName().equalsIgnoreCase(keyInChildTag)&&chlddd.getNodeValue().equalsIgnoreCase(keyInChildValue)) {
    	    	    	 findRow.removeChild(cnode);    
    	    	      }
    	    	    }
    	    	}

    	    }
    }

    return 0;
  }
	 
//暂时只支持只有两层结构的，未支持多个
  public boolean ifChildInRow(String idValue,String rowTag,String idKeyTag,String childTag,String keyInChildTag,String keyInChildValue)throws Exception {
        // Uses the same search as removeChildInRow, returning true at the first match and false
        // when the row or the match is missing.
        Element findRow = null;
        Element dx = doc.getDocumentElement();
          NodeList rows = dx.getElementsByTagName(rowTag);
        for (int i = 0; i < rows.getLength(); i++) {
          Element e = (Element) rows.item(i);
          NodeList nl = e.getElementsByTagName(idKeyTag);
          if (nl.getLength() != 1) {
            continue;
          }
          Element tmpel = (Element) nl.item(0);
          Text ttt = (Text) tmpel.getFirstChild();
          String rv = ttt.getNodeValue();
          if (idValue.equals(rv)) {
            findRow = e;
          }
        }
        if (findRow==null)
          return false;
     	NodeList rowchildlist = findRow.getChildNodes();
     	for (int j = 0; j < rowchildlist.getLength(); j++) {
     	    Node cnode = rowchildlist.item(j);
     	    if (cnode.getNodeName().equals("#text")) {
     	      continue;
     	    }

     	    NodeList cntlist = cnode.getChildNodes();
     	    if (cntlist.getLength() == 1) {
     	       continue;
     	    }
     	    if (cnode.getNodeName().equalsIgnoreCase(childTag)) {
     	    	for (int k = 0; k < cntlist.getLength(); k++) {
     	    	    Node cnode1 = cntlist.item(k);
     	    	    if (cnode1.getNodeName().equals("#text")) {
     	    	      continue;
     	    	    }

     	    	    NodeList cntlist1 = cnode1.getChildNodes();
     	    	    if (cntlist1.getLength() == 1) {
     	    	      Node chlddd = cntlist1.item(0);
     	    	      if (cnode1.getNodeName().equalsIgnoreCase(keyInChildTag)&&chlddd.getNodeValue().equalsIgnoreCase(keyInChildValue)) {
     	    	    	 return true;    
     	    	      }
     	    	    }
     	    	}

     	    }
     }

     return false;
   }
	//cv如果含有childIdValue应该要处理
   public int addChildInRow(String idValue, String rowTag, String idKeyTag,String childTag,String childIdKey,HashMap cv)throws Exception {
	    // The child's key value must be present in cv, and the same key/value pair (ignoring case)
	    // must not already exist in the row, or an Exception is thrown.
	    String childIdValue=(String)cv.get(childIdKey);
	    if (childIdValue==null)
	    	throw new Exception("ChildId "+ childIdKey +" is null!");
	    if (ifChildInRow(idValue, rowTag, idKeyTag,childTag, childIdKey,childIdValue))
	    	throw new Exception("ChildId "+ childIdKey +" "+" value="+childIdValue+"  already existed!");
	     Element findRow = null;
	     Element dx = doc.getDocumentElement();
	     NodeList rows = dx.getElementsByTagName(rowTag);
	     for (int i = 0; i < rows.getLength(); i++) {
	       Element e = (Element) rows.item(i);
	       NodeList nl = e.getElementsByTagName(idKeyTag);
	       if (nl.getLength() != 1) {
	         continue;
	       }
	       Element tmpel = (Element) nl.item(0);
	       Text ttt = (Text) tmpel.getFirstChild();
	       String rv = ttt.getNodeValue();
	       if (idValue.equals(rv)) {
	         findRow = e;
	       }
	     }
	     if (findRow==null)
	     	throw new Exception("No row id=" + idValue + " existed!");
	     // Each non-null entry becomes an element preceded by a newline and two tabs. For cv
	     // {code=A1} the result is <childTag>, newline, two tabs, <code>A1</code>, newline, tab,
	     // </childTag>. These text nodes give the child more than one child node, which
	     // ifChildInRow and the map converters require before they treat it as a group.
	     Element newchild=doc.createElement(childTag);
	     for (Iterator it = cv.keySet().iterator(); it.hasNext(); ) {
	       String key = (String) it.next();
	       Object o = cv.get(key);
	       if (o == null)
	         continue;
	       String v=(String)o;
	       Element tmpnode=doc.createElement(key);
	       Text t01=doc.createTextNode("\n");
	       newchild.appendChild(t01);
           Text t02=doc.createTextNode("\t");
           newchild.appendChild(t02);
           t02=doc.createTextNode("\t");
           newchild.appendChild(t02);
	       newchild.appendChild(tmpnode);
           tmpnode.appendChild(doc.createTextNode(v));
	     }
         Text t03=doc.createTextNode("\n");
         newchild.appendChild(t03);
         Text t04=doc.createTextNode("\t");
         newchild.appendChild(t04);
         findRow.appendChild(newchild);
         //covery row boundary
         t04=doc.createTextNode("\n");
         // A newline is added after the new child so that the row's closing tag starts on its own
         // line.
         findRow.appendChild(t04);
	     
	    return 0;
   }
   
  /**
   * toString
   *
   * @return String
   */
  public String toString() {
    // Delegates to the Document's own toString, and returns null when no document is loaded.
    if (this.doc != null)
      return this.doc.toString();
    return null;
  }
}
