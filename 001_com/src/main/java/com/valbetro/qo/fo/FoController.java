/*
 * Runs each request through two factory-built handlers in fixed order, the file operation and then
 * a post-execution loader, and always returns 0.
 */
package com.valbetro.qo.fo;

public class FoController implements java.io.Serializable {
  private FoRequestI req;
  FoFactory factory = null;

  public FoController() {
    factory = new FoFactory();
  }

  public int handle(FoRequestI request, FoResponseI response) throws Exception {
    req = request;
    factory.createHandler(req, response).execute();
    // Relies on the act_type stored by the previous call.
    factory.createFileHandler(req, response).execute();
    return 0;
  }
}
