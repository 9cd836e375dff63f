/*
 * Contract for objects that serve one request wrapped as FoRequestI.
 */
package app.dispatch;

import com.valbetro.qo.fo.FoRequestI;

public interface RequestHandler
{
  public void handle(FoRequestI request) throws Exception;
}
