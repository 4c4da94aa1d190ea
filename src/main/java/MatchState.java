/**
 * Plain mutable state record whose public fields other code reads and writes directly; releaseRefs
 * nulls both Vector3 fields, so neither may be dereferenced afterwards.
 */
public final class MatchState {
  public Vector3 position = new Vector3();
  public Vector3 target = new Vector3();

  public int screenX;
  public int screenY;
  public byte anim;
  public byte animMode;
  public byte frame;
  public boolean looping;
  public byte state;
  public byte side;

  public long frameTime;
  public long moveTime;

  public int direction;

  public boolean ready;
  public long holdTime;
  public boolean holdFinished;
  public int heldMove;

  public final void releaseRefs() {
    position = null;
    target = null;
  }
}
