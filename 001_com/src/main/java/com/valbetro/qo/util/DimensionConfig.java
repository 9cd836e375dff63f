/*
 * Parses an XML source, picks the dim element whose dim_id child matches the given id, and answers
 * text lookups on it. The constructor throws QueryConfigException when parsing fails or no dim
 * matches. Field reading is a cursor: openFields loads the field list and resets the position,
 * each nextField moves currentField forward, and getFieldCode, getFieldName and getFieldText read
 * children of the current field. nextField must therefore succeed before those getters are used.
 * Each lookup returns null unless exactly one matching descendant element exists.
 */
package com.valbetro.qo.util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *维度配置用的动态类
 */
public class DimensionConfig
{

/**
 * 构造方法
* @param dimId String
 * @param configSource String
 * @throws Exception
 */
  public DimensionConfig(String dimId, String configSource) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    javax.xml.parsers.DocumentBuilder builder = null;
    Document document = null;

    this.dimId=dimId;

    try
    {
      // Turning off both external entity features keeps the parser from loading external entities
      // named in the document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder = factory.newDocumentBuilder();
      document = builder.parse(configSource);
    }
    catch (Exception e)
    {
      // Any setup or parse failure becomes a QueryConfigException, with the original message
      // appended directly after the text.
      throw new QueryConfigException("Documentbuilder error"+e.getMessage());
    }

    Element root = document.getDocumentElement();
    // getElementsByTagName searches all descendants, so nested dim elements are candidates too.
    NodeList dimes=root.getElementsByTagName("dim");
    for (int i=0;i<dimes.getLength();i++)
    {
      Element dime=(Element)dimes.item(i);
      NodeList dimid1=dime.getElementsByTagName("dim_id");
      // dim_id must occur exactly once, and its first child is compared untrimmed, so " D1" does
      // not match "D1". A later matching dim overwrites an earlier one, so the last match wins.
      if ((dimid1.getLength()==1)&&(dimId.equals(((Text)((Element)dimid1.item(0)).getFirstChild()).getNodeValue())))
      {
        this.dimElement=dime;
      }
    }
    if (dimElement==null)throw new QueryConfigException("get Dimid "+dimId+"'s config error!");
  }

/**
 *
* @param sql childname
 * @return 相应标签的文本
 * @throws Exception
 */
  public String getChildText(String sql) throws Exception
  {
    // The parameter is a tag name. Its text is trimmed, and zero or several matches give null.
    NodeList tags = dimElement.getElementsByTagName(sql);
    if (tags.getLength()!=1) return null;

    if (tags.getLength() == 1)
    {
      return ((Text) ((Element) tags.item(0)).getFirstChild()).getNodeValue().trim();
    }
    else
    {
      return null;
    }
  }

/**
 *
* @return 返回维度配置中指标个数
 * @throws Exception
 */
  public int countFields() throws Exception
  {
     // Replaces the field list but leaves fieldIndex and fieldCount unchanged, so it does not
     // restart iteration.
     fieldNodes = this.dimElement.getElementsByTagName("field");
     return fieldNodes.getLength();
  }

/**
 *
* @return 初始化各个field
 * @throws Exception
 */
  public String openFields() throws Exception
  {
    fieldNodes = this.dimElement.getElementsByTagName("field");

    // No field elements is an error here, unlike countFields, which simply returns 0.
    if (fieldNodes.getLength()<1)throw new QueryConfigException("get Dim config field error!");

    this.fieldCount=fieldNodes.getLength();
    this.fieldIndex=0;
    return "ok";
  }

/**
 *
* @return 设置当前场
 */
  public String nextField()
  {
    // With 3 fields, three calls return "ok" for items 0, 1 and 2, and the fourth returns null.
    // Before openFields both counters are 0, so it returns null at once.
    if (this.fieldIndex==this.fieldCount) return null;
      currentField = (Element) fieldNodes.item(fieldIndex);
     fieldIndex++;
     return "ok";
  }

/**
 *
* @return 当前场的code
 */
  public String getFieldCode()
  {
     String s = null;
     // Unlike getChildText, the code text is returned untrimmed.
     NodeList dimId = currentField.getElementsByTagName("code");

     if (dimId.getLength() == 1)
     {
       s=((Text) ((Element) dimId.item(0)).getFirstChild()).
        getNodeValue();
        return s;
     }
     else
     {
       return null;
     }
  }

/**
 *
* @param s field name
 * @return 当前场的name...
 */
  public String getFieldText(String s)
  {
    String tg = null;
    NodeList tags = currentField.getElementsByTagName(s);

    if (tags.getLength() == 1)
    {
      tg =  ( (Text) ( (Element) tags.item(0)).getFirstChild()).getNodeValue();
      return tg;
    }
    else
    {
      return null;
    }
  }


/**
 *
* @return 当前场的name
 */
  public String getFieldName()
  {
    String tg = null;
    NodeList tags = currentField.getElementsByTagName("name");

    if (tags.getLength() == 1)
    {
      tg =  ( (Text) ( (Element) tags.item(0)).getFirstChild()).getNodeValue();
      return tg;
    }
    else
    {
      return null;
    }
  }

  private String dimId = null;
  private NodeList dimNodes = null;
  private Element dimElement = null;
  private int dimCount = 0;
  private NodeList fieldNodes = null;
  private Element currentField = null;
  private int fieldCount = 0;
  private int fieldIndex = 0;
}
