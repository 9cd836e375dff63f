/*
 * Turns the file named by the request parameter _filename_ into rows and stores them on the
 * response as parameter ArrayList, a list of lists of maps. The query config value ftype picks the
 * reader: R2 parses INI text by sections, while null, R or any other value splits delimited text
 * and names the columns by the configured fields. Both readers return 0 and report failure only by
 * throwing.
 */
package app.dispatch;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class FileImporter implements FileOperation
{
  FoRequestI  request;
  FoResponseI response;

  public int execute() throws Exception
  {
    String ftype=request.getQueryConfig().getValue("ftype");
    

    
    if(ftype == null || ftype.equalsIgnoreCase("R")) return readDelimited();

    
    if(ftype.equalsIgnoreCase("R2")) return readIni();
    else return readDelimited();

  }

  public FileImporter(FoRequestI _reque,FoResponseI _respo) throws Exception
  {
      request =_reque;
      response=_respo;
  }

  /**
   * Splits the file by the configured delimiter, then pairs each row's values, in order, with the
   * query config's field codes.
   */
  public int readDelimited() throws Exception
  {
    ArrayList alist=new ArrayList();
    ArrayList list=new ArrayList();
        
    String delimiter=request.getQueryConfig().getValue("delimiter");
    ArrayList tmp=MySplit.splitFile((String)request.getParameter("_filename_"),delimiter);

    
    // An empty or missing file stops the import with an exception instead of giving an empty
    // result.
    if(tmp ==null || tmp.size()==0) throw new Exception("文件内容为空或不存在！");

    for(int i=0;i<tmp.size();i++)
    {
      String str[]=(String[])tmp.get(i);

      // Field iteration restarts for every row, so each row walks the same field list from its
      // first field.
      request.getQueryConfig().beginGetField();
      MyHashMap map=new MyHashMap();
      
      int m=0;
      // Pairing stops at whichever runs out first: extra values are dropped, and missing values
      // leave those field codes out of the map.
      while(request.getQueryConfig().fetchOneField()!=null && m<str.length)
      {
      	// escape quotes and markup as entities and double single quotes
      	String t=(str[m]==null?"":str[m].trim());
      	// Entities are written with a YLHWXD marker and turned into & only after the & escape, so
      	// their own ampersands are not escaped a second time; for example a<b&c becomes
      	// a&lt;b&amp;c.
      	t=t.replaceAll("\"","YLHWXDquot;");
      	t=t.replaceAll("'","''");
      	t=t.replaceAll("<","YLHWXDlt;");
      	t=t.replaceAll(">","YLHWXDgt;");
      	t=t.replaceAll("&","YLHWXDamp;");
      	t=t.replaceAll("YLHWXD","&");
        map.put(request.getQueryConfig().getFieldCode(),t);
        m++;
      }
      request.getQueryConfig().endGetField();
      list.add(map);
    }
    
    // The single row list is wrapped in an outer list so the response has the same list-of-lists
    // shape that readIni produces.
    alist.add(list);

    response.setParameter("ArrayList",alist);

    return 0;
  }

  // parses an INI-style file into one list of key/value maps per section
  public int readIni() throws Exception 
  {
    // result gathers one list per section and alist is the section being filled; lines before any
    // header form a group of their own.
    ArrayList result=new ArrayList();
    ArrayList alist=new ArrayList();

    String filename=(String)request.getParameter("_filename_");
    FileReader in=new FileReader(filename);
    LineNumberReader ln=new LineNumberReader(in);

    String line=null;
    
    while ((line=ln.readLine())!=null) {
       MyHashMap map=new MyHashMap();
       String tmpline=line.trim();
       
       if(tmpline.length()==0) 
         continue;

       // Whole-line comments are kept as maps holding only _comment_, so they stay in order within
       // their section.
       if(tmpline.startsWith(";") ){
         map.put("_comment_",tmpline);
         alist.add(map);
         continue;
       }
       
       if(tmpline.indexOf(";")!=-1 && !tmpline.startsWith(";")){ //注释掺在行尾
          // The comment part keeps its leading semicolon; for example host=a;x stores ;x and
          // leaves host=a to be parsed.
          map.put("_comment_",tmpline.substring(tmpline.indexOf(";")));
          tmpline=tmpline.substring(0,tmpline.indexOf(";"));
       } 
       
       boolean newtype=false;
       // A header closes the previous section, but only if that section had entries, and the
       // header's map becomes the first entry of the new section; the line must contain ] or
       // substring throws.
       if(tmpline.startsWith("[")) {
          if(alist.size()>0) {
            result.add(alist); 
          }
          alist=new ArrayList();
          newtype=true;
          tmpline=tmpline.substring(1,tmpline.indexOf("]"));

       }
       
       // A bare key is stored with the marker _null_, and a header also records its key under
       // _indexId_; for example [db=main] gives db=main with _indexId_ db, which IniFileWriter
       // uses to write the header back.
       if(tmpline.indexOf("=")==-1) {
         map.put(tmpline,"_null_");

         if(newtype) map.put("_indexId_",tmpline); 
       } else {
         String f=tmpline.substring(0,tmpline.indexOf("="));
         map.put(f,tmpline.substring(tmpline.indexOf("=")+1));
         if(newtype) map.put("_indexId_",f);
       }

       alist.add(map);
    }
    
    // Adds the last section, which no following header flushed.
    if(alist.size()>0){
    	result.add(alist);
    }


    response.setParameter("ArrayList",result);//一结果集
    

    
    in.close();
    ln.close();
    return 0;
  }
}
