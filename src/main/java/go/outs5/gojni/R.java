package go.outs5.gojni;

public final class R {
  private R() {}
}
