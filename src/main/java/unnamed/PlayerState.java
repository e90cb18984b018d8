/*
 * Mutable per-player state; each instance gets a random seed in [0,1).
 */
package unnamed;

public
class 
PlayerState
{

public int id;
public short port;
public long time;
public boolean started;
public boolean stopped;
public boolean active;
public int level;
public double seed = Math.random();

}
