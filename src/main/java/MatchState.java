public final class MatchState {
  public Vector3 start = new Vector3();
  public Vector3 end = new Vector3();

  public int shots;
  public int games;
  public byte speedX;
  public byte speedY;
  public byte speedZ;
  public boolean hit;
  public byte posX;
  public byte posY;

  public long timeStart;
  public long timeEnd;

  public int stepCount;

  public boolean paused;
  public long elapsed;
  public boolean done;
  public int score;

  public final void releaseRefs() {
    start = (null);
    end = (null);
  }
}
