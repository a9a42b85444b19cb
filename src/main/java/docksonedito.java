import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import processing.core.PApplet;
import processing.core.PFont;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

/* ** Cette app., comme bien d'autres, analyse le son et le traduit
// ** en données visuelles; le son utilisé est un poème sonore
// ** publié dans DOC(K)SON, la partition dans le livre, le son
// ** sur le CD. Ce poème figure également dans l'anthologie
// ** internationale de poésie sonore réalisée par D. Bulatov.
 */
 
public class docksonedito extends PApplet {
  Minim minim;
  AudioPlayer player;
  FFT fft;
  FFT fftLin;
  FFT fftLog;


  // n correspond à une note midi.
  String note;
  int n;
  int coule;
  float hertz;
  float midi;
  int noteNumber;

  AudioInput in;

  BeatDetect beat;
  BeatDetect beatF;
  BeatListener bl;
  BeatListener bl2;

  int sampleRate=44100;

  float volGauche=0;
  float volDroit=0;

  /**
   * This holds one slot per Hz, up to sampleRate/2 = 22050.
   */
  float[] max = new float[sampleRate/2];
  float maximum;
  float frequency;

  float avg=255;
  float valeur=0;
  float minFreq=0;
  float maxFreq=15;
  boolean tempo=false;
  boolean range=false;
  float kickSize, snareSize, hatSize;
  boolean hat, kick, snare;

  float inc=0.1f;

  // l'appli commence par un fond blanc et un clic de souris la déclenche. La variable est là pour afficher un commentaire jusqu'au clic. 
  boolean premiere=true;

  PFont police;

  int       numparticles = 10000;
  PGraphicsOpenGL pgl;
  GL2 gl;  // JOGL's GL
  particle[] particles ;

  float[] xy;

  float[] rgb;

  FloatBuffer f, c;



  public void settings() {
    size(1024, 768, OPENGL);
  }

  public void setup() {
    background(255);
    hint(DISABLE_DEPTH_TEST);
    hint(DISABLE_OPENGL_ERRORS);
    minim = new Minim(this);


    //création d'une ligne audio.
    // permet la récupération du son par l'entrée d'un micro.
    in = minim.getLineIn(Minim.STEREO, 2048, sampleRate); 
    // fichier son lu dans le player
    player = minim.loadFile("edito.wav", 2048);
    // create an FFT object to analyze in.mix, specify that 
    // it should be prepared for audio that has a sample rate of 44100 Hz
    fft = new FFT( in.mix.size(), sampleRate);
    // construct the object by giving it the number of audio frames in each buffer,
    // and the sample rate of the incoming audio
    fftLog = new FFT( in.bufferSize(), in.sampleRate() );
    // logarithmically space it's bands,
    // specifying the minimum bandwidth of the lowest band
    // and the number of bands to divide each octave into
    fftLog.logAverages(22, 3);  // (minimum BW, bands per octave)

    beatF= new BeatDetect(in.bufferSize(), sampleRate); 
    beatF.setSensitivity(100);
    // base offsets added to the particle positions on snare and hat beats
    hatSize = 64;
    snareSize = 64;
    kickSize = 64;

    // The listener also runs beatF.detect on the audio thread, in addition to the call in draw().
    bl = new BeatListener(beatF, in); 
    // repris dans draw()
    noStroke(); 

    pgl= (PGraphicsOpenGL) g;
    gl  = ((PJOGL) pgl.pgl).gl.getGL2();
    gl.glEnable( GL2.GL_POINT_SMOOTH );
    gl.glPointSize( 5 );  

    // particles is a new array of points, each with (x,y) location, (xSpeed,ySpeed)  and colour (RGBA)
    particles = new particle[numparticles];


    for (int i = 0; i < numparticles; i++) {

      int psize = PApplet.parseInt(random(50, 100));
      int psize2 = PApplet.parseInt(random(50, 100));
      float dampValue = random(-0.9f, 0.9f);
      float speedValue = random(-0.2f, 5);
      // The colour is given in the 0..255 colour mode. draw() overwrites it on the first frame.
      particles[i] = new particle(random(20, width-20), random(20, height-20), 10, 10, speedValue, dampValue, color(1, 1, 1, 1));
    }
    initParticles();

    police = loadFont("ArialMT-200.vlw");
  }

  public void draw() {
    if (premiere == false) {

      background(255);


      findNote();
      beatF.detect(in.mix);


      volGauche=in.left.level(); 
      volDroit =in.right.level();


      fftLog.forward( in.mix );
      // avg garde la valeur de la dernière bande
      for(int i = 0; i < fftLog.avgSize(); i++)
      {
        avg= fftLog.getAvg(i)*100; 
      }

      // Each pass overwrites tempo, so only band 23's onset decides it.
      for (int i=0; i<24; i+=1 ) {
        if (beatF.isOnset(i)) { 
          tempo=true;
        } else tempo=false;
      }
      // This is true when at least one band from 15 to 25 has an onset.
      if (beatF.isRange(15, 25, 1)) range =true;
      else range =false;

      //drum machine stuff detection
      if ( beatF.isSnare() )
      {
        // special effects
        spotLight(255, 0, 0, -70, 300, 100, 0, 0, -1, 0+PI/2, 30);
        snare=true;
        hat=false; 
        kick=false;
      }

      if ( beatF.isKick() )
      {
        // special effects
        spotLight(255, 200, 255, 900, 500, 500, 0, 0, -1, 0+PI/2, 100);
        snare=false;
        hat=false;
        kick=true;
      }

      if ( beatF.isHat() )
      {
        hat=true;
        snare=false;
        kick=false;
        spotLight(0, 255, 255, 400, 600, 200, 0, 0, -1, 0+PI/2, 50);
      } else hat=false;


      // map does not clamp. For example, frequency 3600 gives 0.55*2 = 1.1, and frequency 0 gives
      // about 0.147.
      float f = map(frequency, 200, 7000, 0.1f, 1)*2;
      if (tempo) f=f*2; 



      // Right-channel level 0..1 moves the scene from z = -500 to z = -100.
      translate(0, 0, -500+volDroit*400);
      noStroke();
      fill(255);
      
        // Once range fires, frameRate stays at 30.
        if (range) {
          frameRate(30);
          rotateY(PI+inc);
          rotateZ(PI-inc);
        }


      pgl.beginPGL();
      gl.glEnableClientState( GL2.GL_VERTEX_ARRAY );
      gl.glEnableClientState( GL2.GL_COLOR_ARRAY );  
      // this.f is the vertex FloatBuffer; the local float f declared above hides it.
      gl.glVertexPointer(2, GL.GL_FLOAT, 0, this.f); 
      gl.glPointSize( 5+avg/2 );
      gl.glColorPointer( 4, GL.GL_FLOAT, 0, c );
      gl.glDrawArrays( GL.GL_POINTS, 0, numparticles );
      gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
      gl.glDisableClientState( GL2.GL_COLOR_ARRAY );
      pgl.endPGL();



      for (int i = 0; i < numparticles; i++) {
        particle pt = particles[i];
        pt.collide();
        // accelerations
        // for the tempo
        if (tempo) {  
          // Clearing hat here makes tempo take precedence over hat for the rest of this frame's
          // particles.
          pt.ypos =  abs(sin(pt.xpos)*200+avg);
          hat=false;
        }
        // for the drum circles
        if (hat) {
          pt.ypos =  atan(pt.xpos)*200+400+hatSize;
          tempo=false;
        }
        // for the drum circles
        if (snare) { 
          pt.ypos =  tan(pt.xpos)*200+500+snareSize;
        }
        // they all move according to their speedFactors, defined in the constructor
        pt.move();

        // This is unclamped, so avg values above 10 give alpha above 1.
        float transp= map(avg, 1, 10, 0.1f, 1);
        float r;
        float g;

        // parseInt truncates, so only draws in [1,2) pass, about one in nine.
        if (PApplet.parseInt(random(1, 10))<2) {  
          r= random(0.65f, 1);
          g=0.5f;
        } else { 
          r= random(0.08f, 1);
          g=0.2f;
        }
        pt.r = r;
        pt.g = f*g;
        pt.b = f/3;
        pt.transp = transp;


        // dampfactor lies in -0.9..0.9. Speed shrinks every frame, and a negative factor also
        // flips its direction.
        pt.xspeed *= pt.dampfactor;
        pt.yspeed *= pt.dampfactor;
        xy[i*2]=pt.xpos;
        xy[i*2+1]=pt.ypos;
        rgb[i*4]=pt.r;
        rgb[i*4+1]=pt.g;
        rgb[i*4+2]=pt.b;
        rgb[i*4+3]=pt.transp;
      }
      // put advances the buffer position to its end. Without rewind, GL would read from the end,
      // and next frame's put would throw BufferOverflowException.
      c.put(rgb);
      c.rewind();   
      // Put data into the first buffer
      this.f.put(xy);
      this.f.rewind();
      inc+=1;

      // This is reached only after the click, so the sketch ends when the file finishes.
      if (player.isPlaying()==false) {
        stop();
        exit();
      }
    } else {
      background(255);
      textFont(police);
      textSize(36);
      fill(0);

      text("Cette app., comme bien d'autres, analyse le son et le traduit\n"+
        "en données visuelles; le son utilisé est un poème sonore\n"+
        "publié dans DOC(K)SON, la partition dans le livre, le son\n"+
        "sur le CD. Ce poème figure également dans l'anthologie\n"+
        "internationale de poésie sonore réalisée par D. Bulatov.", 50, 350);

      textSize(14);
      text( "J. Morel -2017", 900, 700);
    }
  }
  public void mouseReleased() { 
    premiere=false;
    player.play();
  }

  public void findNote() {
    fft.forward(in.mix);

    // getFreq(i) is the amplitude at i Hz, so the array index is the frequency in Hz, up to 22049.
    for (int i=0; i < sampleRate/2; i++) {

      max[i] = fft.getFreq(i);
    }

    maximum = max(max);

    // When several bins share the maximum, the highest one wins.
    for (int i=0; i< max.length; i++) {
      if (max[i] == maximum) {
        frequency = i;
      }
    }

    // log is the natural logarithm. A frequency of 6 or less gives -Infinity or NaN here.
    midi = 69+12*log((frequency-6)/440);
    n = PApplet.parseInt(midi);
  } 

  public void stop()
  {
    in.close();
    minim.stop();

    super.stop();
  }


  class particle { //create particle and set starting values
    float xpos, ypos;
    float xspeed, yspeed;
    int ewidth, eheight;
    float speedfactor, dampfactor;
    int col;
    float b, g, r, transp ;

    particle(float tempxpos, float tempypos, int tempw, int temph, float tempfac, float tempdamp, int tempcol) { //particle constructor
      xpos=tempxpos;
      ypos=tempypos;
      xspeed=0;
      yspeed=0;
      ewidth=tempw;
      eheight=temph;
      speedfactor=tempfac; 
      dampfactor=tempdamp;
      col=tempcol;
      r=red(col);
      b=blue(col);
      g=green(col);
      transp=alpha(col);
    }
    public void collide() { 
      int ya=(int)random(0, eheight+1);
      int yb=(int)random(0, eheight+1);
      int xa=(int)random(0, ewidth+1);
      int xb=(int)random(0, ewidth+1);
      // Each kick lies between -eheight/speedfactor and +eheight/speedfactor. A speedfactor near
      // zero gives very large speeds, and a negative one reverses the kick.
      xspeed+=(ya-yb)/speedfactor;
      yspeed+=(xa-xb)/speedfactor;
    }
    public void move() {
      xpos+=xspeed;
      ypos+=yspeed;
      // Speed is reversed but the position is not clamped, so a particle can stay outside the edge
      // for several frames.
      if ((xpos+ewidth) >width || (xpos-ewidth)<0) {
        xspeed*=(-1);
      }
      if ((ypos+eheight)>height || (ypos-eheight)<0) {
        yspeed*=(-1);
      }
    }
    public void changeCouleur(float rr, float gg, float bb, float trp) { 
      col=color(rr, gg, bb, trp);
      this.r = rr;  
      this.g=gg;
      this.b=bb;
      this.transp=trp;
    }
  }

  // accédé dans le setup
  public void initParticles() {
    // Only the first 2*numparticles entries are written, as x,y pairs at i*2. glDrawArrays reads
    // numparticles points, so only that first half reaches GL.
    xy = new float[4*numparticles]; 
    // Colours take four floats per particle at i*4, so only the first 4*numparticles entries are
    // filled.
    rgb = new float[8*numparticles];

    for (int i=0; i<numparticles; i++) { 
      particle pt = particles[i];
      float[] colour = { 
        red(pt.col), green(pt.col), blue(pt.col), alpha(pt.col)
      };
      // X Y co-ordinates of each particle
      xy[i*2]=pt.xpos;
      xy[i*2+1]=pt.ypos;
      // Each particle requires colours. In all 4, RED, GREEN, BLUE, ALPHA. Alpha is the opacity value. All four colour values are stored in a array per particle.
      rgb[i*4]=colour[0];
      rgb[i*4+1]=colour[1];
      rgb[i*4+2]=colour[2];
      // Alpha
      rgb[i*4+3]=colour[3];
    }
    // initialize the FloatBuffers which contain 
    // vectors of x-y coordinates and colour values.
    f = ByteBuffer.allocateDirect(4 * xy.length).order(ByteOrder.nativeOrder()).asFloatBuffer(); 
    f.put(xy);  // Put data into the first buffer
    f.rewind();


    c = ByteBuffer.allocateDirect(4 * rgb.length).order(ByteOrder.nativeOrder()).asFloatBuffer();  
    c.put(rgb);  // Put data into the colour buffer
    c.rewind();
    // accédé dans le draw()
  }
   /**
    * This feeds every incoming buffer of in to the given BeatDetect.
    */
   class BeatListener implements AudioListener
   {
   private BeatDetect beat;
   AudioInput in;

   BeatListener(BeatDetect beat, AudioInput source)
   {
   in=source;
   in.addListener(this);
   this.beat = beat;
   }

   public void samples(float[] samps)
   {
   beat.detect(in.mix);
   }

   public void samples(float[] sampsL, float[] sampsR)
   {
   beat.detect(in.mix);
   }
   }
  
   public static void main(String[] args) {
     PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "docksonedito" });
   }   
}
