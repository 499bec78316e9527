/*
 * Draws line segments that rotate around a moving center and leave translucent trails, and every
 * few seconds fades the canvas out and re-randomizes its parameters. setup derives parameter
 * bounds from the screen size and calls Shuffle, which picks new values and rebuilds the Line
 * array. Each frame, draw works out a radius and center from a sine or noise of the step counter,
 * turns each Line, and lets it paint the quad it swept since its previous frame. draw and Shuffle
 * share step, lastMillis, shuffleTimer, saved and drawArea; keyPressed changes the timer, saving
 * and mouse following.
 */
import processing.core.PApplet;
import processing.core.PVector;

public class LineCircles_Shuffle extends PApplet {
  Line[] lines;
  PVector centerPos;
  float step = 0, drawLength = 1000, radius = 0, lastMillis = 0;
  /**
   * Bounds for shuffled values, filled in by setup from the screen size and read only by Shuffle.
   */
  float maxRCenter, maxRAmp,
        minXCenter, maxXCenter, maxXAmp, minYCenter, maxYCenter, maxYAmp, maxRadiusCenter, maxRadiusAmp;
  boolean saved = false, saveThis = false;
  double drawArea = 0;
  int resolutionWidth = 1920, resolutionHeight = 1080, maxFrameRate = 60;
  float stepRate = 1;
  int stepsPerFrame = 1, noLines = 12;
  float lengthFactor = 1, angleOffset = PI*5/6,
        lineWidth = 1,
        lineColStart = 0, lineColSpread = 1, saturation = 1, brightness = 1, alpha = 0.03f,
        bgBrightness = 0, rotRate = 0.01f,
        radiusCenter = 100, radiusAmp = 500, radiusFreq = 0.005f,
        xCenter = 500, xAmp = 0, xFreq = 0.001f,
        yCenter = 500, yAmp = 0, yFreq = 0.003f,
        rCenter = 50, rAmp = 0, rFreq = 0.001f,
        tCenter = 0, tAmp = 0, tFreq = 0.001f;
  boolean usePolar = false, usePerlin = false;
  int noOctaves = 4;
  float lacunarity = 2, persistence = 0.5f, perlinFreqMod = 2, perlinShift = 1;

  boolean shuffle = true, saveOnShuffle = false,
          logShuffle = false;// Settings for Shuffle
  /**
   * Timer values are in seconds, and shuffleTimer is redrawn after each shuffle from
   * [minShuffleTimer, maxShuffleTimer). shuffleProb is the chance each parameter is re-rolled;
   * zeroProb is the chance an amplitude is zeroed or a center is put at screen middle instead.
   */
  float minShuffleTimer = 9, maxShuffleTimer = 18, shuffleTimer = 9, fadeTime = 1, shuffleProb = 1, zeroProb = 0.3f;
  int maxNoLines = 24;
  /**
   * Fractions of the screen that setup turns into the bounds above.
   */
  float maxRotRate = 0.01f, maxFreq = 0.02f, maxTAmp = TWO_PI,
        xyMargin = 0.1f, xyAmpM = 0.5f, // Margins for center and amplitude
        rMargin = 0.5f, rAmpM = 0.33f,
        radMargin = 0.25f, radAmpM = 0.25f;

  PVector mousePos;
  boolean useMouse = false;

  public void setup() {
    resolutionWidth = this.displayWidth;
    resolutionHeight = this.displayHeight;
    frame.setTitle("Line Circles");
    size(resolutionWidth, resolutionHeight);
    colorMode(HSB, 1);
    // Frames run about as fast as drawing allows, so shuffle timing uses millis rather than a
    // frame count.
    frameRate(10000);
    centerPos = new PVector(width/2, height/2);

    mousePos = new PVector(width/2, height/2);

    // Margins use the mean of width and height. At 1920x1080 that mean is 1500, so x centers range
    // from 150 to 1770, maxXAmp is 960, maxRCenter 750, maxRAmp 495, and both radius bounds are
    // 375.
    minXCenter = (float)(width+height)/2*xyMargin;
    maxXCenter = width-(float)(width+height)/2*xyMargin;
    maxXAmp = width*xyAmpM;
    minYCenter = (float)(width+height)/2*xyMargin;
    maxYCenter = height-(float)(width+height)/2*xyMargin;
    maxYAmp = height*xyAmpM;
    maxRCenter = (float)(width+height)/2*rMargin;
    maxRAmp = (float)(width+height)/2*rAmpM;
    maxRadiusCenter = (float)(width+height)/2*radMargin;
    maxRadiusAmp = (float)(width+height)/2*radAmpM;

    // Must come after the bounds are set because Shuffle reads them; radius is still 0 here, so
    // every Line starts at centerPos.
    Shuffle();
    background(0, 0, bgBrightness);
    noCursor();
  }
  
  /**
   * Octave sum of Processing noise: each extra octave multiplies the frequency by lacunarity and
   * the amplitude by persistence, and the sum is divided by total and shifted by perlinShift. With
   * one octave the loop is skipped and the result is base + amp*noise + perlinShift.
   */
  public float getPerlin(float base, float amp, float freq, int octaves, float lacunarity, float persistence){
    float value = base + amp*noise(base+amp, freq);
    float freqMult = 1, ampMult = 1, total = 1;
    for(int o = 1; o < octaves; o++){
      freqMult *= lacunarity;
      amp *= persistence;
      total += ampMult;
      value += noise(base+amp, freq*freqMult)*ampMult*amp;
    }
    
    return value/total + perlinShift;
  }

  public void draw() {
    colorMode(HSB, 1);

    // Sine mode swings the radius between radiusCenter - radiusAmp and radiusCenter + radiusAmp,
    // the same range the mouse easing below maps from.
    if(!usePerlin)radius = radiusCenter + radiusAmp*sin(step*radiusFreq);
    else radius = getPerlin(radiusCenter, radiusAmp, step*radiusFreq*perlinFreqMod, noOctaves, lacunarity, persistence);

    if(usePolar){// Polar
      float r, theta;
      if(!usePerlin){
        r = rCenter + rAmp*sin(step*rFreq);
      }else r = getPerlin(rCenter, rAmp, step*rFreq*perlinFreqMod, noOctaves, lacunarity, persistence);
      if(!usePerlin){
        theta = tCenter + tAmp*sin(step*tFreq);
      }else theta = getPerlin(tCenter, tAmp, step*tFreq*perlinFreqMod, noOctaves, lacunarity, persistence);

      // Polar mode places the center r pixels from screen middle at angle theta.
      centerPos.x = width/2.0f + r*cos(theta);
      centerPos.y = height/2.0f + r*sin(theta);
    }else{// Cartisian
      if(!usePerlin)centerPos.x = xCenter + xAmp*sin(step*xFreq);
      else centerPos.x = getPerlin(xCenter, xAmp, step*xFreq*perlinFreqMod, noOctaves, lacunarity, persistence);
      if(!usePerlin)centerPos.y = yCenter + yAmp*sin(step*yFreq);
      else centerPos.y = getPerlin(yCenter, yAmp, step*yFreq*perlinFreqMod, noOctaves, lacunarity, persistence);
    }

    drawLength = radius*lengthFactor;

    // Maps radius to 0..1 across its swing and turns that into a lerp factor of 0.01*10^(3-3m). At
    // the smallest radius (m=0) it is 10, clamped to 1, so the mouse is followed at once. At m=0.5
    // it is about 0.32, and at the largest radius it is 0.01.
    // With radiusAmp 0 the radius is constant, its smallest as well as its largest: the factor is 1.
    float mouseEase = radiusAmp == 0 ? 1 : max(0, min(1, 0.01f*pow(10.0f, -3*map(radius,
                                                      radiusCenter - radiusAmp,
                                                      radiusCenter + radiusAmp,
                                                      0, 1)+3)));
    // mousePos moves that fraction of the way to the pointer each frame, even while useMouse is
    // off, so it is current when mouse following is turned on.
    mousePos.x = lerp(mousePos.x, mouseX, mouseEase);
    mousePos.y = lerp(mousePos.y, mouseY, mouseEase);

    if(useMouse){
      centerPos.x = mousePos.x;
      centerPos.y = mousePos.y;
    }

    for(int i = 0; i < lines.length; i++){
      float drawAngle = lines[i].drawAngle, angle;
      // Each line turns by rotRate radians per frame; in noise mode that turn is scaled by one
      // noise value shared by all lines in the frame.
      if(!usePerlin)angle = drawAngle + rotRate;
      else angle = drawAngle + rotRate*getPerlin(0, 1, step*perlinFreqMod, noOctaves, lacunarity, persistence);
      if(angle > TWO_PI)angle-=TWO_PI;

      // Start points lie on a circle of the current radius around centerPos, angleOffset away from
      // the direction the segment itself points.
      lines[i].startPos.set(centerPos.x + radius*cos(angle + angleOffset),
                            centerPos.y + radius*sin(angle + angleOffset));
      lines[i].drawAngle = angle;

      // Draw returns the swept area in pixels, which is summed until the next shuffle prints it.
      drawArea += lines[i].Draw();
    }

    step += stepRate;

    // Elapsed seconds since the last shuffle: past shuffleTimer a shuffle fires, and during the
    // last fadeTime seconds before that the canvas is darkened.
    if((millis() - lastMillis)/1000 > shuffleTimer && shuffle){
      lastMillis = millis();
      Shuffle();
      // With 9 and 18 this gives a duration in [9, 18) seconds.
      shuffleTimer = random(maxShuffleTimer - minShuffleTimer) + minShuffleTimer;
      saved = false;
    }else{
      if((millis() - lastMillis)/1000 > shuffleTimer - fadeTime && shuffle){
        noStroke();
        // Rises from 0 to 1 across the fade. With shuffleTimer 9 and fadeTime 1 it is 0.5 at 8.5
        // s, and a black rect of that alpha covers the frame each frame.
        float fadeAmount = ((millis() - lastMillis)/1000 - (shuffleTimer-fadeTime))/fadeTime;
        fill(0, 0, 0, fadeAmount);
        rect(0, 0, width, height);

        // Saves at most once per fade window, on its first frame, because saved is cleared only
        // when a shuffle fires; pressing 'S' requests a single save.
        if((saveOnShuffle || saveThis) && !saved){
          String s = "/Screenshots/" + "HarmonographGrab_" + year() + "-" + month() + "-" + day() +
                     "_" + hour() + "-" + minute() + "-" + second() + ".png";
          save(s);
          println("Saved as: " + s);
          saved = true;

          if(saveThis)saveThis = false;
        }
      }
    }
  }


  /**
   * Each parameter is re-rolled only when its own random(1) draw falls under shuffleProb, so with
   * the default of 1 every one is re-rolled. The line count and colors are chosen before the array
   * is rebuilt, the rest after.
   */
  public void Shuffle(){
    if(logShuffle)println("");
    if(logShuffle)println("-----------Shuffle-----------");
    if(random(1) < shuffleProb){
      // Gives 3 to maxNoLines - 1 lines, so 3 to 23 with the default.
      noLines = 3 + (int)random(maxNoLines-3);
      if(logShuffle)println("noLines: " + noLines);
    }
    if(random(1) < shuffleProb){
      lineColStart = random(1);
      if(logShuffle)println("lineColStart: " + lineColStart);
    }
    if(random(1) < shuffleProb){
      lineColSpread = random(1);
      if(logShuffle)println("lineColSpread: " + lineColSpread);
    }

    // New Line objects start with curDraw false, so on their first frame they only record their
    // pose and paint nothing.
    lines = new Line[noLines];
    for(int i = 0; i < lines.length; i++){
      float t = (float)i/noLines;
      float angle = t*TWO_PI;

      lines[i] = new Line(new PVector(centerPos.x + radius*cos(angle),
                                      centerPos.y + radius*sin(angle)),
                          angle - angleOffset,
                          color((lineColStart + t*lineColSpread)%1, saturation, brightness, alpha),
                          lineWidth);
    }
    if(random(1) < shuffleProb){
      angleOffset = random(TWO_PI);
      if(logShuffle)println("angleOffset: " + angleOffset);
    }


    if(random(1) < shuffleProb){
      rotRate = random(maxRotRate);
      if(logShuffle)println("rotRate: " + rotRate);
    }


    if(random(1) < shuffleProb){
      // Toggles rather than picks, so the mode flips whenever this draw passes; only the chosen
      // mode's parameters are re-rolled.
      usePolar = !usePolar;
      if(logShuffle)println("usePolar: " + usePolar);
    }
    if(usePolar){
      if(random(1) < shuffleProb){
        rCenter = random(maxRCenter);
        if(logShuffle)println("rCenter: " + rCenter);
      }
      if(random(1) < shuffleProb){
        if(random(1) > zeroProb)rAmp = random(maxRAmp);
        else rAmp = 0;
        if(logShuffle)println("rAmp: " + rAmp);
      }
      if(random(1) < shuffleProb){
        rFreq = random(maxFreq);
        if(logShuffle)println("rFreq: " + rFreq);
      }
      if(random(1) < shuffleProb){
        tCenter = random(TWO_PI);
        if(logShuffle)println("tCenter: " + tCenter);
      }
      if(random(1) < shuffleProb){
        if(random(1) > zeroProb)tAmp = random(maxTAmp);
        else tAmp = 0;
        if(logShuffle)println("tAmp: " + tAmp);
      }
      if(random(1) < shuffleProb){
        tFreq = random(maxFreq);
        if(logShuffle)println("tFreq: " + tFreq);
      }
    }else{
      if(random(1) < shuffleProb){
        // The else branch puts the center at screen middle.
        if(random(1) > zeroProb)xCenter = minXCenter + random(maxXCenter - minXCenter);
        else xCenter = width/2.0f;
        if(logShuffle)println("xCenter: " + xCenter);
      }
      if(random(1) < shuffleProb){
        if(random(1) > zeroProb)xAmp = random(maxXAmp);
        else xAmp = 0;
        if(logShuffle)println("xAmp: " + xAmp);
      }
      if(random(1) < shuffleProb){
        xFreq = random(maxFreq);
        if(logShuffle)println("xFreq: " + xFreq);
      }
      if(random(1) < shuffleProb){
        if(random(1) > zeroProb)yCenter = minYCenter + random(maxYCenter - minYCenter);
        else yCenter = height/2.0f;
        if(logShuffle)println("yCenter: " + yCenter);
      }
      if(random(1) < shuffleProb){
        if(random(1) > zeroProb)yAmp = random(maxYAmp);
        else yAmp = 0;
        if(logShuffle)println("yAmp: " + yAmp);
      }
      if(random(1) < shuffleProb){
        yFreq = random(maxFreq);
        if(logShuffle)println("yFreq: " + yFreq);
      }
    }

    if(random(1) < shuffleProb){
      radiusCenter = random(maxRadiusCenter);
      if(logShuffle)println("radiusCenter: " + radiusCenter);
    }
    if(random(1) < shuffleProb){
      if(random(1) > zeroProb)radiusAmp = random(maxRadiusAmp);
      else radiusAmp = 0;
      if(logShuffle)println("radiusAmp: " + radiusAmp);
    }
    if(random(1) < shuffleProb){
      radiusFreq = random(maxFreq);
      if(logShuffle)println("radiusFreq: " + radiusFreq);
    }


    // Clears the canvas so the new figure starts on an empty background.
    background(0, 0, bgBrightness);
    println("drawArea: " + drawArea/1000000 + " million pixels");
    drawArea = 0;
  }

  /**
   * One rotating segment that keeps its previous start point and angle, so it can fill the area it
   * swept between frames.
   */
  public class Line{
    float drawWidth;
    PVector startPos;
    float drawAngle;
    int drawCol;

    PVector lastStartPos;
    float lastDrawAngle;
    boolean curDraw;

    public Line(PVector startPos, float drawAngle, int drawCol, float drawWidth){
      this.startPos = startPos;
      this.drawAngle = drawAngle;
      this.drawCol = drawCol;
      this.drawWidth = drawWidth;

      curDraw = false;
      lastStartPos = new PVector(0, 0);
      lastDrawAngle = 0;
    }

    /**
     * Paints the quad swept since the previous call and returns its area; the first call only
     * stores the pose and returns 0.
     */
    public double Draw(){
      if(!curDraw){
        lastStartPos.set(startPos);
        lastDrawAngle = drawAngle;
        curDraw = true;
        return 0;
      }else{
        fill(drawCol);

        // Both ends use the current drawLength, so a changing radius also stretches the previous
        // segment's end.
        PVector endPos = new PVector(startPos.x + drawLength*cos(drawAngle),
                                     startPos.y + drawLength*sin(drawAngle)),
                lastEndPos = new PVector(lastStartPos.x + drawLength*cos(lastDrawAngle),
                                         lastStartPos.y + drawLength*sin(lastDrawAngle));

        // The segment line gets 1.7 times the line's alpha; the quad below is filled without a
        // stroke at the plain alpha from drawCol.
        stroke(hue(drawCol), saturation(drawCol), brightness(drawCol), alpha(drawCol)*1.7f);
        line(startPos.x, startPos.y, endPos.x, endPos.y);
        stroke(hue(drawCol), saturation(drawCol), brightness(drawCol), alpha(drawCol)*1.0f);
        noStroke();
        quad(startPos.x, startPos.y,
             lastStartPos.x, lastStartPos.y,
             lastEndPos.x, lastEndPos.y,
             endPos.x, endPos.y);

        fill(hue(drawCol), saturation(drawCol), brightness(drawCol), alpha(drawCol)/2);

         // Area of the swept quad as two triangles (Heron's formula)
         PVector sideA = PVector.sub(endPos, startPos),
                 sideB = PVector.sub(startPos, lastStartPos),
                 sideC = PVector.sub(endPos, lastStartPos);
         float a = sideA.mag(),
               b = sideB.mag(),
               c = sideC.mag();
         float s = (a + b + c)/2;
         // max(0, ...) stops rounding on near-flat triangles from passing a negative value to
         // sqrt.
         float S1 = sqrt(max(0, s*(s-a)*(s-b)*(s-c)));

         // The second triangle shares the diagonal from lastStartPos to endPos with the first, so
         // together they cover the quad when it does not cross itself.
         PVector sideD = PVector.sub(lastEndPos, lastStartPos),
                 sideE = PVector.sub(lastEndPos, endPos),
                 sideF = PVector.sub(endPos, lastStartPos);
         float d = sideD.mag(),
               e = sideE.mag(),
               f = sideF.mag();
         float t = (d + e + f)/2;
         float S2 = sqrt(max(0, t*(t-d)*(t-e)*(t-f)));

        // Stores this frame's pose for the next call's quad.
        lastStartPos.set(startPos);
        lastDrawAngle = drawAngle;

        return S1 + S2;
      }
    }
  }

  public void keyPressed(){
    if(key == 'S'){
      saveThis = true;
    }else{
      if(key == 'C'){// Clear screen
        // Sets the clock so elapsed time equals shuffleTimer - fadeTime at once: the fade starts
        // now and the shuffle follows fadeTime seconds later.
        lastMillis = millis() + 1000*fadeTime - 1000*shuffleTimer;
      }else if(key == 'c'){// Postpone shuffling
        // Moves the reference point 1000 s ahead, so elapsed time stays negative and the next
        // shuffle waits about 1000 s plus shuffleTimer.
        lastMillis = millis() + 1000*1000;
      }else if(key == 'm'){
        useMouse = !useMouse;
      }
    }
  }

  static public void main(String[] args) {
    // Default launch options plus the sketch class name; concat appends any user arguments after
    // them.
    String[] appletArgs = {"--full-screen", "--bgcolor=#666666", "--hide-stop", "LineCircles_Shuffle"};
    if (args != null) {
      PApplet.main(concat(appletArgs, args));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
