/*
 * Writes section lists, in the shape FileImporter.readIni produces, back to the file named by
 * _filename_ as INI text, after backing up any existing file. execute sends R2 and every other
 * ftype to the same writer. Header maps, found by a non-empty _indexId_, become [key] or
 * [key=value] lines with their comment appended, and other maps become key=value lines. The
 * written list is returned on the response as ArrayList.
 */
package app.dispatch;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class IniFileWriter implements FileOperation
{
  FoRequestI  request;
  FoResponseI response;
  static Logger logger = Logger.getLogger(IniFileWriter.class.getName());
  
  public int execute() throws Exception
  {
    String ftype=request.getQueryConfig().getValue("ftype");
    

    
    ArrayList alist=(ArrayList)request.getParameter("ArrayList");
    
    if(ftype != null && ftype.equalsIgnoreCase("R2"))
      return writeFile(alist);
    else 
      return writeFile(alist);

  }

  public IniFileWriter(FoRequestI _reque,FoResponseI _respo) throws Exception
  {
      request =_reque;
      response=_respo;
  }

  public int writeFile(ArrayList _list) throws Exception
  {
    String file=(String)request.getParameter("_filename_");
    
    java.io.File f=new java.io.File(file);
    // The copy has to run before the FileWriter below truncates the original file.
    if(f.exists()==true){ //若原文件存在，先备份到tmp/下，命名为原名.YYYYMMDDHHMISS.bak
      String bakdate= DateHelper.getCurDateLongestString();
      String newf=new StringBuffer().append(SysPara.baseRealParentPath).append("tmp/").toString();
      ComUtil.copyFile(file,new StringBuffer().append(newf).append(f.getName()).append(".").append(bakdate).append(".bak").toString());
    }
    FileWriter out=new FileWriter(file);
    MyHashMap tmp=null;
    String multi="";

    String indexc="";

    // A null list writes nothing, leaving the file empty.
    for(int i=0;_list!=null&&i<_list.size();i++) {
          ArrayList alist=(ArrayList)_list.get(i);
          for(int j=0;alist!=null&&j<alist.size();j++) {
            tmp=(MyHashMap)alist.get(j);
            // multi starts as the entry's comment, so whatever line is built next ends with that
            // comment.
            multi= tmp.get2("_comment_");
            indexc=tmp.get2("_indexId_");
            
            
            // A header whose key holds _null_ is written as [key]; for example _indexId_ db with
            // db=_null_ gives a blank line and then [db].
            if(indexc.length()>0 && tmp.get2(indexc).equalsIgnoreCase("_null_")){
              multi= new StringBuffer().append("[").append(indexc).append("]").append(multi).toString();
              out.write(new StringBuffer().append("\n").append(multi).append("\n").toString());
              multi="";
            } else if(indexc.length()>0 && !tmp.get2(indexc).equalsIgnoreCase("_null_")){
              // A header with a value is written as [key=value]; for example db=main gives
              // [db=main].
              indexc= new StringBuffer().append("[").append(indexc).append("=").append(tmp.get2(indexc)).append("]").append(multi).toString();
              out.write(new StringBuffer().append("\n").append(indexc).append("\n").toString());
              indexc="";
            } else {
              // Each real key is prepended to multi, so a readIni entry with key host, value x and
              // comment ;c becomes host=x;c; a _null_ value is written as a single space after =.
              Set set=tmp.keySet();
              Iterator ite=set.iterator();
              while(ite!=null &&ite.hasNext()){
                 String f1=ite.next().toString();
                 if(f1.equalsIgnoreCase("_comment_") || f1.equalsIgnoreCase("_indexId_") )
                   continue;
                 
              
                 String v1=tmp.get2(f1);
                 if(v1!=null&&v1.equalsIgnoreCase("_null_"))
                    v1=" ";
                 multi= new StringBuffer().append(f1).append("=").append(v1).append(multi).toString();
              }
             
              out.write(new StringBuffer().append(multi).append("\n").toString());
              multi="";
            }
          }
          
    }
    out.close();
    response.setParameter("ArrayList",_list);
    return 0;
  }
}
