package com.valbetro.qo.fo;

/**
 * Hands each request straight to a single FoController created with this object.
 */
public class FoService{
  FoController executor = null;
  public FoService() {
    executor =   new FoController();
  }


  public int execute(FoRequestI req, FoResponseI response) throws Exception {
    return executor.handle(req, response);
  }

}
