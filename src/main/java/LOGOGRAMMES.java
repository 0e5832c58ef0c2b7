/*
 * Shows a title screen until the mouse is released, then alternates between an animated phase and
 * a frozen phase on a timer whose length drifts. Each animated phase begins with createStuff,
 * which draws the word in l into an offscreen buffer and places a Ball at each randomly sampled
 * dark pixel. Every frame, each Ball counts its close neighbours to set its opacity, draws a
 * random glyph from tableauL and orbits its origin by the shared angle theta. The frozen phase
 * skips clearing, so the last frame stays on screen with a numbered label on top.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

public class LOGOGRAMMES extends PApplet {
  int fc;
  int num = 3000;
  ArrayList ballCollection;
  boolean save = false;
  float scal;
  float theta;
  PGraphics letter;
  PFont font;
  String l = "TWEET";
  String [] tableauL = { 
    "A", "1", "a", "¬", "z", "◊", "Ç", "2", "Z", "5", "@", "&", "ç", "x", "!", "?", "(", "9", 
    "X", "«", "ø", "#", "||", "}", "§", "+", "%",
  };
  String leTxt;
  float inc = 0.0f;
  boolean demarre = true;
  float debut;
  /**
   * Length of the current phase in milliseconds; timer adds random(-1000, 5000) at each switch, so
   * from 10000 the next phase might last 12500.
   */
  float delai = 10000.0f;
  int n = 0;
  /**
   * True while the title screen shows; only the first mouse release clears it.
   */
  boolean premiere = true;

  public void setup() {

    background(20);
    size(1400, 800);
    letter = createGraphics(width, height, JAVA2D);
    font = loadFont("ImprintMT-Shadow-250.vlw");
    ballCollection = new ArrayList();
    createStuff();
    debut = millis();
  }

  public void draw() {
    if (!premiere) {
      timer();
      // This branch calls no background(), so the frozen phase keeps the last animated frame and
      // only the label is drawn over it.
      if (!demarre) {
        translate(0, 0);
        fill(255, 255, 255, 70);
        textSize(14);
        text("logo(s)gramme#"+n, 50, 50);
      } else {
        frameRate(60);
        background(20);
        for (int i = 0; i < ballCollection.size(); i++) {
          Ball ball = (Ball) ballCollection.get(i);
          // Translations add up across the loop because the matrix is reset only at the start of
          // each draw, so later balls are shifted further.
          translate (random(-50, 50), random(-5, 20)); 
          ball.run();
        }
        theta += random(-0.0523f, 0.0623f);
      }
    } else {
      background(20);
      textSize(48);
      fill(255, 231, 5, 150);
      String s = ("'LOGO(S)GRAMMES'");
      text(s, width/2-textWidth(s)/2, height/2);
      textSize(24);
      text("Marc Lefort - 2016", width/2-textWidth("Marc Lefort - 2016")/2, height/2+70);
    }
  }

  public void mouseReleased() {
    if (premiere) {
      premiere = false;
      // Restarting the clock here gives the first animated phase its full delay counted from the
      // click.
      debut = millis();
    }
  }

  public void timer() {
    if (millis() > debut + delai) {
      debut = millis();
      delai += random(-1000, 5000);
      // Leaving the animated phase counts one more logo; entering it rebuilds the balls from a
      // fresh text layout.
      if (demarre) {
        demarre = false;
        n++;
      } else {
        demarre = true;
        createStuff();
      }
    }
  }
  public void createStuff() {
    ballCollection.clear(); 
    letter.beginDraw();
    letter.noStroke();
    letter.background(255);
    letter.fill(0);
    letter.textFont(font, PApplet.parseInt(random(100, 300)));
    letter.textAlign(CENTER);
    letter.text(l, width/2-100, PApplet.parseInt(random(250, 600)));
    letter.endDraw();
    letter.loadPixels();

    for (int i = 0; i < num; i++) { 
      // Select a location
      int px = (int)random(width);
      int py = (int)random(height);
      // If it's a dark spot on the PImage, create a ball
      if (brightness (letter.pixels[px+py*width]) < 255) {
        PVector org = new PVector(px, py);
        float radius = random(5, 10);
        PVector loc = new PVector(org.x+radius, org.y);
        float offSet = random(TWO_PI);
        int dir = 1;
        if (random(1) > 0.5f) dir = -1;
        Ball ball = new Ball(org, loc, radius, dir, offSet);
        ballCollection.add(ball);
      }
    }
  }

  class Ball { 
    PVector org;    
    PVector loc;
    float sz = 2;    
    float radius;
    float offSet;
    float alpha;
    int s;
    int dir;
    int countC;
    int d = 20;

    /**
     * Sized num so it can index every ball, since createStuff adds at most num.
     */
    boolean connection[] = new boolean[num];

    Ball(PVector org, PVector loc, float radius, int dir, float offSet) {
      this.org = org;
      this.loc = loc;
      this.radius = radius;
      this.dir = dir;
      this.offSet = offSet;
    }    

    public void run() {
      lineBetween();
      display();
      move();
    }

    public void move() {
      // All balls share theta, so they turn together; dir sets the turning direction and offSet
      // the starting point on a circle of the given radius around org.
      loc.x = org.x + sin(theta * dir + offSet) * radius;
      loc.y = org.y + cos(theta * dir + offSet) * radius;
    } 

    public void lineBetween() {
      countC = 1;
      for (int i = 0; i < ballCollection.size(); i++) {
        Ball ball = (Ball) ballCollection.get(i);
        float dist = loc.dist(ball.loc);
        if (dist > 0 && dist < d) {
          fill(255, 10, 5, 100);
          strokeWeight(2);
          PApplet.parseInt(random(0, 100));
          connection[i] = true;
        } else {
          connection[i] = false;
        }
      }
      // With k neighbours closer than d, countC ends at k+1; one neighbour gives map(2, 0, 10, 10,
      // 255) = 59. With none, alpha is not reassigned and keeps its earlier value.
      for (int i = 0; i < ballCollection.size(); i++) {
        if (connection[i] == true) {
          countC+=1;
          alpha = map(countC, 0, 10, 10, 255);
        }
      }
    }
    public void display() {
      noStroke();
      fill(255, 231, 5, alpha);
      // Size and glyph are picked again on every frame, so each ball's letter changes
      // continuously.
      textSize(PApplet.parseInt(random(18, 400)));
      int index = PApplet.parseInt(random(tableauL.length));
      leTxt = tableauL[index];
      text(leTxt, loc.x, loc.y);
    }
  }


  static public void main(String[] args) {
    PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "LOGOGRAMMES" });
  }
}
