/*
 * Picks handler classes from the request's act_type: READ yields a FileImporter, WRITE an
 * IniFileWriter, and both are then followed by a PostExecuterLoader. act_type and filename are
 * kept in fields, so createFileHandler depends on an earlier createHandler call on the same
 * instance.
 */
package com.valbetro.qo.fo;

import app.dispatch.BaseQuery;
import app.dispatch.FileImporter;
import app.dispatch.FileOperation;
import app.dispatch.IniFileWriter;
import app.dispatch.PostExecuterLoader;

import org.apache.log4j.Logger;

public class FoFactory implements java.io.Serializable {
  String act_type = "";
  String filename = "";
  static Logger logger =
      Logger.getLogger(FoFactory.class.getName());

  public FoFactory() {
  }

  public FileOperation createHandler(FoRequestI req, FoResponseI response) throws Exception {
    act_type = (String) req.getParameter("act_type");
    if (act_type == null) {
      throw new Exception("No act_type defined!");
    }

    // _filename_ is required for every act_type, and is checked before act_type's value is
    // validated.
    filename = (String) req.getParameter("_filename_");
    if (filename == null) {
      throw new Exception("没有文件名！");
    }

    if (act_type.equals("READ")) {
      if (filename.indexOf(".xls") != -1) {
        return new FileImporter(req, response);
      } else {
        return new FileImporter(req, response);
      }
    } else if (act_type.equals("WRITE")) {
      return new IniFileWriter(req, response);
    } else {
      throw new Exception("Invalid act_type!");
    }
  }



  /**
   * If called before createHandler, act_type is still "" and this throws "act_type error!".
   */
  BaseQuery createFileHandler(FoRequestI req, FoResponseI response) throws Exception {
    if (act_type.equals("READ")) {
      return new PostExecuterLoader(req, response);
    } else if (act_type.equals("WRITE")) {
      return new PostExecuterLoader(req, response);
    } else {
      throw new Exception("act_type error!");
    }
  }
}
