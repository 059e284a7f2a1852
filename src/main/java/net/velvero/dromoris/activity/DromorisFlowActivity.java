/*
 * Declares a separate activity that inherits all of its behavior from Dromoris; DispatchActivity
 * launches it as the target for its timeline redirects.
 */
package net.velvero.dromoris.activity;

public class DromorisFlowActivity extends Dromoris {

}
