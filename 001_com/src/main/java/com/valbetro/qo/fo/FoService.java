package com.valbetro.qo.fo;

import app.dispatch.SegmentFileService;

/**
 * Hands each request straight to a single SegmentFileService created with this object.
 */
public class FoService{
  SegmentFileService executor = null;
  public FoService() {
    executor =   new SegmentFileService();
  }


  public int execute(FoRequestI req, FoResponseI response) throws Exception {
    return executor.dispatchAction(req, response);
  }

}
