/*
 * Runs a timed badminton footwork drill on a court view, either on one device or mirrored between
 * a trainer device and a player device over Bluetooth RFCOMM. A background thread posts a tick
 * every 20 ms to a main-thread Handler. That Handler runs a countdown and then steps a
 * TrainingCycle, timing each step from path distance and stage speed and animating player markers
 * along the path. The trainer picks a device, sends the training, and then forwards start, stop,
 * NEXT and keepalive messages. The player listens on a server socket and relays what it receives
 * to the main thread. getTrainingLength must run before initTraining, because it walks the cycle
 * to its end and initTraining rewinds it.
 */
package com.jalvotra.badmintoncourttraining;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.bluetooth.Device;
import com.jalvotra.badmintoncourttraining.bluetooth.Message;
import com.jalvotra.badmintoncourttraining.bluetooth.Messager;
import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;
import com.jalvotra.badmintoncourttraining.train.TrainingCycle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TrainingActivity extends AppCompatActivity implements BadmintonField.OnButtonsClick,
    DevicesDialog.OnDeviceChoiceListener
{

  /**
   * Intent extra key holding one of the three modes below. onCreate falls back to LOCALE when the
   * extra is absent.
   */
  public static final String PARAM_TRAINING_TYPE = "TrainingType";
  public static final int LOCALE = 1;
  public static final int TRAINER = 2;
  public static final int PLAYER = 3;

  /**
   * The player drops the link if no ALIVE arrived within this many ms.
   */
  private static final int ALIVE_PLAYER_INTERVAL = 11000;
  /**
   * The trainer sends one ALIVE per this many ms.
   */
  private static final int ALIVE_TRAINER_INTERVAL = 5000;
  /**
   * Number of consecutive failed ALIVE sends after which the trainer exits.
   */
  private static final int ALIVE_LIMIT = 2;

  
  /**
   * Copies of the current target points taken at each advance; setPlayerPosition animates from
   * these.
   */
  private Point prevPoint1 = new Point( false );
  private Point prevPoint2 = new Point( false );
  /**
   * Travel time in ms of each path segment toward the next point, one entry per segment, filled by
   * getTimeForNextPoint.
   */
  private List<Long> timePoints1 = new ArrayList<>();
  private List<Long> timePoints2 = new ArrayList<>();
  private MediaPlayer signal;
  private BadmintonField badmintonField;
  private Training training;
  private TrainingCycle trainingCycle;
  private int trainingType;

  private long trainingLength;
  /**
   * hideDate, when set, is the moment from which the info panel is hidden after HIDE_INFO_TIME ms.
   */
  private Date startTrainingDate, startPauseDate, startTimerDate, hideDate;
  private long timeForNextPoint, timeForNextPoint1, timeForNextPoint2;

  /**
   * pauseLength is pause time since the last advance and shifts all deadlines; pauseTotalLength is
   * all pause time since initTraining; pauseTimerLength is the part of that spent during the
   * countdown.
   */
  private long pauseLength, pauseTotalLength, pauseTimerLength;
  /**
   * Absolute ms timestamps: the last advance, the next advance, and when each player marker should
   * reach its target.
   */
  private long prevPointTime, nextPointTime, nextPointPauseTime1, nextPointPauseTime2;
  private long flashTime;
  
  /**
   * All in ms: attack points blink with this half-period, the next-point hint shows
   * NEXT_POINT_TIME before the advance, and info hides HIDE_INFO_TIME after it was shown.
   */
  private static final int FLASH_INTERVAL = 200;
  private static final int NEXT_POINT_TIME = 1000;
  private static final int POINT_PAUSE = 1000;
  private static final int HIDE_INFO_TIME = 2500;

  private boolean hideInfo;

  private Messager messager;

  private Thread trainingThread;
  /**
   * Set on the main thread when a player waits too long for NEXT; the player thread then
   * disconnects.
   */
  private boolean exit;
  /**
   * Set when the player sent EXIT, so onDestroy does not send EXIT back.
   */
  private boolean playerExit;

  private boolean playerActive;
  private Thread playerThread;
  private boolean trainerActive;
  private Thread trainerThread;

  /**
   * next is set by the player thread on NEXT and consumed by waitForNext; playerAlive is set on
   * ALIVE and cleared at each keepalive check.
   */
  private boolean next;
  private boolean playerAlive;

  private long playerAliveTime, trainerAliveTime, trainerAliveCount;
  
  private final UUID uuid = UUID.fromString( MainActivity.BADMINTON_UUID );

  /**
   * requestWindowFeature only takes effect before content is set, so onCreate calls this before
   * setContentView.
   */
  private void setFullScreen()
  {
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
    ActionBar supportActionBar = getSupportActionBar();
    if ( supportActionBar != null ) supportActionBar.hide();
  }
  
  private void lockOrientation()
  {
    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );
  }
  
  private void unlockOrientation()
  {
    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
  }
  
  /**
   * Does nothing while the cycle has no current point, e.g. on a player before any training
   * arrived.
   */
  private void setInfo( Date date )
  {
    if ( trainingCycle.getPoint1() == null ) return;
    
    Resources resources = getResources();
    Stage stage = trainingCycle.getStage();
    badmintonField.setText1(
      resources.getString( R.string.stage ) + ": " + trainingCycle.getStageNum() + "/" + training.getStageCount()
    );
    badmintonField.setText2(
      resources.getString( R.string.point ) + ": " + trainingCycle.getPointNum() + "/" + trainingCycle.getPointCount()
    );
    badmintonField.setText3(
      resources.getString( R.string.speed ) + ": " +
      String.format( Locale.US, "%.2f", stage.getSpeed() ) +
      " " + resources.getString( R.string.kmh )
    );
    badmintonField.setText4(
      resources.getString( R.string.time ) + ": " + getTrainingTime()
    );

    // Progress is active training time over the precomputed total. Countdown pauses are in
    // pauseTotalLength even though startTrainingDate is taken after the countdown, so
    // pauseTimerLength adds them back.
    float progress = 0;
    if ( startTrainingDate != null )
    {
      progress = ( date.getTime() - startTrainingDate.getTime() - pauseTotalLength + pauseTimerLength ) /
        (float)trainingLength;
    }

    badmintonField.setProgress( progress );
    badmintonField.invalidate();
  }
  
  /**
   * Formats active time as hh:mm:ss plus tenths; for example 3723456 ms gives hours 1, minutes 2,
   * seconds 3 and 456 ms, shown as 01:02:03.4. Negative values clamp to zero.
   */
  private String getTrainingTime()
  {
    long timeMSec = 0;
    if ( startTrainingDate != null ) timeMSec = new Date().getTime() - startTrainingDate.getTime() - pauseTotalLength + pauseTimerLength;
    if ( timeMSec < 0 ) timeMSec = 0;
    int hour = ( int ) ( timeMSec / 3600000 );
    timeMSec %= 3600000;
    int min = ( int ) ( timeMSec / 60000 );
    timeMSec %= 60000;
    int sec = ( int ) ( timeMSec / 1000 );
    timeMSec %= 1000;
    int ms = ( int ) ( timeMSec / 100 );
    return String.format( "%02d:%02d:%02d.%1d", hour, min, sec, ms );
  }
  
  /**
   * Walks the whole cycle from its start. For each step it sums the segment times from the current
   * point through the intermediate points to the next point, at the next stage's speed (or the
   * current one when no next stage exists). It adds the slower of the two players' paths, plus
   * NEXT_POINT_TIME for every step after the first. It leaves the cycle at its end.
   */
  private long getTrainingLength()
  {
    long trainingLength = 0;
    trainingCycle.start();

    List<Point> points1 = new ArrayList<>();
    List<Point> points2 = new ArrayList<>();

    Point point1 = trainingCycle.getPoint1();
    Point point2 = trainingCycle.getPoint2();

    boolean first = true;
    
    while ( point1 != null )
    {
      Stage stage = trainingCycle.getNextStage();
      if ( stage == null ) stage = trainingCycle.getStage();

      Point nextPoint1 = trainingCycle.getNextPoint1();
      Point nextPoint2 = trainingCycle.getNextPoint2();
      List<Point> interPoints;

      if ( nextPoint1 != null && stage != null )
      {
          long trainingTime1 = 0;
          long trainingTime2 = 0;
          
          points1.clear();
          // Both lists are reused for every step, so they are emptied before being refilled.
          points2.clear();
          points1.add( point1 );
          interPoints = trainingCycle.getNextIntermediatePoints1();
          for ( Point p : interPoints )
          {
            points1.add( p );
          }
          points1.add( nextPoint1 );
          for ( int i = 0; i < points1.size() - 1; i++ )
          {
            trainingTime1 += getTimeBetweenPoints( points1.get( i ),
                                                   points1.get( i + 1 ),
                                                   stage );
          }
          
          if ( training.getTwoPlayers() && point2 != null && nextPoint2 != null )
          {
             points2.add( point2 );
             interPoints = trainingCycle.getNextIntermediatePoints2();
             for ( Point p : interPoints )
             {
               points2.add( p );
             }
             points2.add( nextPoint2 );

             for ( int i = 0; i < points2.size() - 1; i++ )
             {
               trainingTime2 += getTimeBetweenPoints( points2.get( i ),
                                                  points2.get( i + 1 ),
                                                  stage );
             }
          }

          // With two players the step lasts as long as the slower path; with one player
          // trainingTime2 stays 0.
          trainingLength += Math.max( trainingTime1, trainingTime2 );
      }
      
      if ( first ) first = false;
      else
      {
        trainingLength += NEXT_POINT_TIME;
      }

      trainingCycle.next();
      point1 = trainingCycle.getPoint1();
      point2 = trainingCycle.getPoint2();
    }

    return trainingLength;
  }

  private float getDistance( Point point1, Point point2 )
  {
    float dx = Math.abs( point2.getX() - point1.getX() );
    float dy = Math.abs( point2.getY() - point1.getY() );
    return ( float ) Math.sqrt( Math.pow( dx, 2 ) + Math.pow( dy, 2 ) );
  }
  
  /**
   * Zero speed yields zero time rather than a division by zero. A speed of v km/h equals v/3600
   * metres per ms, so a distance in metres gives ms; for example 3 m at 10.8 km/h gives 3 / 0.003
   * = 1000 ms.
   */
  private long getTime( float distance, float speed )
  {
    if ( speed == 0 ) return 0;
     // speed in km/hour, time in milliseconds
    return ( long ) ( distance / ( speed / 3600 ) );
  }

  private long getTimeBetweenPoints( Point point1, Point point2, Stage stage )
  {
    return getTime( getDistance( point1, point2 ), stage.getSpeed() );
  }
  
  /**
   * Resets the field to the first point of the cycle: it hides all markers, rewinds the cycle,
   * places the player markers on the first points and, with help on, previews the next points. It
   * closes the activity if the cycle has no first point for a required player.
   */
  private void initTraining()
  {
    badmintonField.setActive( false );
    badmintonField.setPause( false );
    badmintonField.setTimerActive( false );

    badmintonField.getPoint1().setVisible( false );
    badmintonField.getPoint2().setVisible( false );
    badmintonField.setTwoPlayers( training.getTwoPlayers() );
    
    Point player1 = badmintonField.getPlayer1();
    player1.setVisible( false );
    Point player2 = badmintonField.getPlayer2();
    player2.setVisible( false );
    
    trainingCycle.start();

    if ( training.getTwoPlayers() )
    {
      Point point1 = trainingCycle.getPoint1();
      Point point2 = trainingCycle.getPoint2();
      if ( point1 != null && point2 != null )
      {
        player1.set( point1 );
        player1.setVisible( true );
        player2.set( point2 );
        player2.setVisible( true );

        badmintonField.getPoint1().set( point1 );
        badmintonField.getPoint2().set( point2 );
      }
      else
      {
        finish();
      }
    }
    else
    {
      Point point1 = trainingCycle.getPoint1();
      if ( point1 != null )
      {
        player1.set( point1 );
        player1.setVisible( true );
        badmintonField.getPoint1().set( point1 );
      }
      else
      {
        finish();
      }
    }

    Point nextPoint1 = badmintonField.getNextPoint1();
    Point nextPoint2 = badmintonField.getNextPoint2();

    if ( training.getHelp() )
    {
      if ( trainingCycle.getNextPoint1() != null )
      {
        nextPoint1.set( trainingCycle.getNextPoint1() );
        nextPoint1.setVisible( true );
      }

      if ( training.getTwoPlayers() && trainingCycle.getNextPoint2() != null )
      {
        nextPoint2.set( trainingCycle.getNextPoint2() );
        nextPoint2.setVisible( true );
      }
    }
    else
    {
      nextPoint1.setVisible( false );
      nextPoint2.setVisible( false );
    }
    
    // A null startTrainingDate makes setInfo and getTrainingTime report zero until the countdown
    // ends.
    startTrainingDate = null;
    startPauseDate = null;
    pauseTotalLength = 0;
    pauseLength = 0;

    setInfo( new Date() );
  }
      
  private Runnable trainingRunnable = new Runnable()
  {
    // Created while the activity is constructed, so its messages run on the main thread; all view
    // and cycle updates happen here, not on the ticking thread.
    Handler handler = new Handler()
    {
      @Override
      public void handleMessage( android.os.Message msg )
      {
        Date date = new Date();
        
        if ( badmintonField.getActive() && !exit )
        {
          // While paused only the pause start is recorded; the return skips setInfo, so the
          // display freezes.
          if ( badmintonField.getPause() )
          {
            if ( startPauseDate == null ) startPauseDate = new Date();
            return;
          }
          else
          {
            // On resume the paused span is added to both totals, which pushes every deadline
            // compared against pauseLength later by the same amount.
            if ( startPauseDate != null )
            {
              long length = date.getTime() - startPauseDate.getTime();
              pauseTotalLength += length;
              pauseLength += length;
              startPauseDate = null;
            }
            
            if ( badmintonField.getTimerActive() )
            {
              // The countdown lasts 5000 ms of unpaused time. When it ends, active timing starts,
              // and nextPointTime 0 makes the first advance happen on the next tick.
              float progress = ( date.getTime() - startTimerDate.getTime() - pauseLength ) / 5000f;
              badmintonField.setTimerProgress( progress );
              if ( progress >= 1 )
              {
                badmintonField.setTimerActive( false );
                startTrainingDate = new Date();
                pauseTimerLength = pauseLength;
                nextPointTime = 0;
              }
            }
            else
            {
              if ( trainingCycle.getPoint1() != null )
              {
                Point point1 = badmintonField.getPoint1();
                Point point2 = badmintonField.getPoint2();

                if ( training.getHelp() )
                {
                  // With help on, the upcoming points are shown NEXT_POINT_TIME ms before the
                  // advance; for a deadline at 10000 ms and no pause, that is from 9000 ms.
                  if ( date.getTime() >= nextPointTime - NEXT_POINT_TIME + pauseLength )
                  {
                    Point next1 = trainingCycle.getNextPoint1();
                    Point next2 = trainingCycle.getNextPoint2();

                    if ( next1 == null )
                    {
                      badmintonField.getNextPoint1().setVisible( false );
                      badmintonField.getNextPoint2().setVisible( false );
                    }
                    else
                    {
                      Point nextPoint = badmintonField.getNextPoint1();
                      nextPoint.set( next1 );
                      nextPoint.setVisible( true );

                      if ( training.getTwoPlayers() && next2 != null )
                      {
                        nextPoint = badmintonField.getNextPoint2();
                        nextPoint.set( next2 );
                        nextPoint.setVisible( true );
                      }
                    }
                  }
                }

                // Blinks attack points: the quotient of elapsed ms by 200 alternates even and odd,
                // so a point is hidden for the first 200 ms after an advance, shown for the next
                // 200 ms, and so on; 250 ms after gives 1, shown.
                boolean attackVisible = ( ( ( date.getTime() - flashTime ) / FLASH_INTERVAL ) % 2 != 0 );
                
                if ( badmintonField.getPoint1().isAttack() )
                {
                  badmintonField.getPoint1().setVisible( attackVisible );
                }
                
                if ( training.getTwoPlayers() && badmintonField.getPoint2().isAttack() )
                {
                  badmintonField.getPoint2().setVisible( attackVisible );
                }
                
                // Deadline reached: the current targets become the previous ones and the cycle
                // moves one step.
                if ( date.getTime() >= nextPointTime + pauseLength )
                {
                  boolean stop = false;
                  
                  prevPoint1.set( point1 );
                  prevPoint2.set( point2 );

                  if ( trainingType == TRAINER )
                  {
                    // tell the player to go to the next point
                    messager.sendMessage( new Message( Message.NEXT ) );
                    // The clock is re-read after the send, and after the wait below, so the new
                    // step's timing starts after the delay.
                    date = new Date();
                  }

                  if ( trainingType == PLAYER )
                  {
                    // On a player the advance waits on this thread for the trainer's NEXT; without
                    // it within 5000 ms the training stops and exit is set so the player thread
                    // disconnects.
                    stop = !waitForNext();
                    if ( !stop ) date = new Date();
                  }

                  if ( !stop )
                  {
                    prevPointTime = date.getTime();
                    // Must run before trainingCycle.next(), since it reads the cycle's next
                    // points, which are about to become current. It also deactivates the field
                    // when no next point exists, ending the tick loop.
                    getTimeForNextPoint();
                    // The advance deadline adds NEXT_POINT_TIME after the slower player arrives,
                    // while each marker's arrival time uses its own path time.
                    nextPointTime = date.getTime() + timeForNextPoint + NEXT_POINT_TIME;
                    nextPointPauseTime1 = date.getTime() + timeForNextPoint1;
                    nextPointPauseTime2 = date.getTime() + timeForNextPoint2;
                    pauseLength = 0;
                    trainingCycle.next();
                    flashTime = date.getTime();
                  
                    Point newPoint1 = trainingCycle.getPoint1();
                    Point newPoint2 = trainingCycle.getPoint2();

                    if ( newPoint1 != null )
                    {
                      signal.start();
                      
                      point1.set( newPoint1 );
                      point1.setVisible( true );
                      if ( training.getTwoPlayers() && newPoint2 != null )
                      {
                        point2.set( newPoint2 );
                        point2.setVisible( true );
                      }
                    }
                    badmintonField.getNextPoint1().setVisible( false );
                    badmintonField.getNextPoint2().setVisible( false );
                    badmintonField.setIntermediatePoints1(
                      trainingCycle.getIntermediatePoints1()
                    );
                    badmintonField.setIntermediatePoints2(
                      trainingCycle.getIntermediatePoints2()
                    );
                    setPointsVisible( trainingCycle.getIntermediatePoints1() );
                    setPointsVisible( trainingCycle.getIntermediatePoints2() );
                  }
                  else
                  {
                    badmintonField.setActive( false );
                    exit = true;
                    return;
                  }
                }
                else
                {
                  // Between advances each player marker is moved along its path according to the
                  // time elapsed.
                  Point player1 = badmintonField.getPlayer1();
                  setPlayerPosition(
                    player1,
                    prevPoint1,
                    point1,
                    trainingCycle.getIntermediatePoints1(),
                    timePoints1,
                    date.getTime(),
                    nextPointPauseTime1
                  );
                  player1.setVisible( true );
                  if ( training.getTwoPlayers() )
                  {
                    Point player2 = badmintonField.getPlayer2();
                    setPlayerPosition(
                        player2,
                        prevPoint2,
                        point2,
                        trainingCycle.getIntermediatePoints2(),
                        timePoints2,
                        date.getTime(),
                        nextPointPauseTime2
                    );
                    player2.setVisible( true );
                  }
                }
              }
              
              if ( hideDate != null )
              {
                if ( date.getTime() >= hideDate.getTime() + HIDE_INFO_TIME )
                {
                  badmintonField.setInfoVisible( false );
                  hideDate = null;
                }
              }
            }
          }
        }

        if ( !badmintonField.getActive() )
        {
          badmintonField.getPoint1().setVisible( false );
          badmintonField.getPoint2().setVisible( false );
        }
        
        setInfo( date );
      }
    };

    // Ticks every 20 ms while the field is active; any error ends the session by clearing the
    // field flags. The final message lets the handler hide the points and refresh the info after
    // the loop ends.
    @Override
    public void run()
    {
      while ( badmintonField.getActive() )
      {
        try
        {
          handler.sendMessage( handler.obtainMessage() );
          Thread.sleep( 20 );
        }
        catch ( Throwable t )
        {
          badmintonField.setActive( false );
          badmintonField.setPause( false );
          badmintonField.setTimerActive( false );
        }
      }
      handler.sendMessage( handler.obtainMessage() );
    }
  };

  /**
   * Computes, from the previous points through the next intermediate points to the next points,
   * the per-segment times, each player's total and the slower total, at the next stage's speed or
   * the current one. If a required next point or both stages are missing it deactivates the field
   * and sets the time to zero.
   */
  private void getTimeForNextPoint()
  {
    Point nextPoint1 = trainingCycle.getNextPoint1();
    Point nextPoint2 = trainingCycle.getNextPoint2();
    Stage nextStage = trainingCycle.getNextStage();
    if ( nextStage == null ) nextStage = trainingCycle.getStage();

    List<Point> points1 = new ArrayList<>();
    List<Point> points2 = new ArrayList<>();
    List<Point> nextIntermediatePoints1 = trainingCycle.getNextIntermediatePoints1();
    List<Point> nextIntermediatePoints2 = trainingCycle.getNextIntermediatePoints2();

    timePoints1.clear();
    timePoints2.clear();

    if ( training.getTwoPlayers() )
    {
      if ( nextStage != null && nextPoint1 != null && nextPoint2 != null )
      {
        points1.add( prevPoint1 );
        for ( Point p : nextIntermediatePoints1 )
        {
          points1.add( p );
        }
        points1.add( nextPoint1 );
        timeForNextPoint1 = 0;
        for ( int i = 0; i < points1.size() - 1; i++ )
        {
          long time = getTimeBetweenPoints( points1.get( i ), points1.get( i + 1 ), nextStage );
          timeForNextPoint1 += time;
          timePoints1.add( time );
        }

        points2.add( prevPoint2 );
        for ( Point p : nextIntermediatePoints2 )
        {
          points2.add( p );
        }
        points2.add( nextPoint2 );
        timeForNextPoint2 = 0;
        for ( int i = 0; i < points2.size() - 1; i++ )
        {
          long time = getTimeBetweenPoints( points2.get( i ), points2.get( i + 1 ), nextStage );
          timeForNextPoint2 += time;
          timePoints2.add( time );
        }

        timeForNextPoint = Math.max( timeForNextPoint1, timeForNextPoint2 );
      }
      else
      {
        badmintonField.setActive( false );
        timeForNextPoint = 0;
      }
    }
    else if ( nextStage != null && nextPoint1 != null )
    {
      points1.add( prevPoint1 );
      for ( Point p : nextIntermediatePoints1 )
      {
        points1.add( p );
      }
      points1.add( nextPoint1 );
      timeForNextPoint1 = 0;
      for ( int i = 0; i < points1.size() - 1; i++ )
      {
        long time = getTimeBetweenPoints( points1.get( i ), points1.get( i + 1 ), nextStage );
        timeForNextPoint1 += time;
        timePoints1.add( time );
      }
      timeForNextPoint = timeForNextPoint1;
    }
    else
    {
      badmintonField.setActive( false );
      timeForNextPoint = 0;
    }
  }

  /**
   * Places a marker by linear interpolation on the current segment. With intermediate points, the
   * walk finds the first one whose arrival time is still ahead; the segment runs from the previous
   * intermediate, or prevPoint for the first, to it. Past the last one, it runs from that one to
   * point, ending at nextPointPauseTime. Passed intermediates are hidden. For example, with
   * timePoints 400 and 600, one intermediate and time 500, start is the intermediate at 400 and
   * the fraction is 100/600.
   */
  private void setPlayerPosition(
      Point player,
      Point prevPoint,
      Point point,
      List<Point> intermediatePoints,
      List<Long> timePoints,
      long time,
      long nextPointPauseTime
  )
  {
    // Both ends are shifted by pauseLength, so paused time does not move the marker.
    long startTime = prevPointTime + pauseLength;
    long endTime = nextPointPauseTime + pauseLength;
    Point start = prevPoint;
    Point end = point;
    
    if ( !intermediatePoints.isEmpty() )
    {
      long startPointTime = prevPointTime + pauseLength;
      for ( int i = 0; i < intermediatePoints.size(); i++ )
      {
        long endPointTime = startPointTime + timePoints.get( i );
        if ( time <= endPointTime )
        {
          end = intermediatePoints.get( i );
          if ( --i >= 0 )
          {
           start = intermediatePoints.get( i );
            start.setVisible( false );
            startTime = startPointTime;
          }
          endTime = endPointTime;
          break;
        }
        else
        {
          if ( i == intermediatePoints.size() - 1 )
          {
            start = intermediatePoints.get( i );
            start.setVisible( false );
            startTime = endPointTime;
          }
        }
        startPointTime = endPointTime;
      }
    }

    float position = ( float ) ( time - startTime ) / ( endTime - startTime );

    // Clamping holds the marker on the target once it arrives, until the next advance.
    if ( position > 1 ) position = 1;

    float dx = end.getX() - start.getX();
    float dy = end.getY() - start.getY();
    float x = start.getX() + dx * position;
    float y = start.getY() + dy * position;

    player.setXY( x, y );
  }

  private void setPointsVisible( List<Point> points )
  {
    for ( Point p : points )
    {
      p.setVisible( true );
    }
  }
  
  /**
   * Clearing the active flag ends the tick loop, then the join waits for that thread to finish.
   */
  private void stopTraining()
  {
    badmintonField.setActive( false );
    badmintonField.setPause( false );
    badmintonField.setTimerActive( false );
    badmintonField.getNextPoint1().setVisible( false );
    badmintonField.getNextPoint2().setVisible( false );
    badmintonField.setIntermediatePoints1( null );
    badmintonField.setIntermediatePoints2( null );
    if ( trainingThread != null && trainingThread.isAlive() )
    {
      try
      {
        trainingThread.join();
      }
      catch ( InterruptedException e )
      {
      }
    }
  }

  private void clearTraining()
  {
    badmintonField.getPlayer1().setVisible( false );
    badmintonField.getPlayer2().setVisible( false );
    badmintonField.getPoint1().setVisible( false );
    badmintonField.getPoint2().setVisible( false );
    badmintonField.getNextPoint1().setVisible( false );
    badmintonField.getNextPoint2().setVisible( false );
    badmintonField.invalidate();
  }
  
  /**
   * Polls the flag set by the player thread every 20 ms, up to 250 times (5000 ms), and consumes
   * it so each NEXT releases one advance.
   */
  private boolean waitForNext()
  {
    for ( int i = 0; i < 250; i++ )
    {
      if ( next )
      {
        next = false;
        return true;
      }
      try
      {
        Thread.sleep( 20 );
      }
      catch ( InterruptedException e )
      {
      }
    }
    return false;
  }
  
  private void showDevicesDialog()
  {
    DevicesDialog devicesDialog = new DevicesDialog();
    devicesDialog.show( getSupportFragmentManager(), null );
  }
  
  /**
   * Blocks until the socket connects; on success the new Messager becomes the shared link used by
   * the sends and the trainer thread.
   */
  private boolean connect( BluetoothSocket bluetoothSocket )
  {
    try
    {
      bluetoothSocket.connect();
      messager = new Messager( bluetoothSocket );
      messager.start();
      return true;
    }
    catch ( IOException e )
    {
      return false;
    }
  }

  private Message sendTraining()
  {
    Message message = new Message( Message.TRAINING );
    message.setTraining( training );
    messager.sendMessage( message );
    try
    {
      // Pauses 500 ms before waiting for the reply.
      Thread.sleep( 500 );
    }
    catch ( InterruptedException e )
    {
    }
    // Null means no reply came. onChoice accepts OK and shows the text of ERROR.
    return messager.waitForMessage( 8 );
  }

  /**
   * Runs player-side actions on the main thread for the player thread.
   */
  private Handler playerHandler = new Handler()
  {
    @Override
    public void handleMessage( android.os.Message msg )
    {
      // Once exit is set, only EXIT gets through, which resets the session.
      if ( exit && msg.what != Message.EXIT ) return;
      switch ( msg.what )
      {
        case Message.TRAINING:
          // Builds the cycle from the training the player thread stored before posting this
          // message.
          trainingCycle = new TrainingCycle( training );
          trainingLength = getTrainingLength();
          initTraining();
          break;
        case Message.START:
          onStartClick();
          break;
        case Message.STOP:
          onStopClick();
          break;
        case Message.EXIT:
          stopTraining();
          clearTraining();
          if ( messager != null )
          {
            // Clearing messager makes the player thread accept a new connection.
            messager.stop();
            messager = null;
          }
          break;
      }
    }
  };

  /**
   * Receives EXIT from the trainer thread, either from the player or after repeated failed
   * keepalives, and closes the activity.
   */
  private Handler trainerHandler = new Handler()
  {
    @Override
    public void handleMessage( android.os.Message msg )
    {
      switch ( msg.what )
      {
        case Message.EXIT:
          stopTrainer();
          // Keeps onDestroy from sending EXIT back to a player that already left.
          playerExit = true;
          finish();
          break;
      }
    }
  };

  private android.os.Message getHandlerMessage( int type )
  {
    android.os.Message message = new android.os.Message();
    message.what = type;
    return message;
  }
  
  /**
   * exit is cleared first so the EXIT message passes the playerHandler filter and the loop does
   * not disconnect again on its next pass.
   */
  private void disconnect()
  {
    exit = false;
    playerHandler.sendMessage( getHandlerMessage( Message.EXIT ) );
  }
  
  private Runnable playerRunnable = new Runnable()
  {

    @Override
    public void run()
    {
      // With no adapter, or if listening fails, the loop still runs but never accepts a
      // connection.
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      BluetoothServerSocket bluetoothServerSocket = null;
      if ( bluetoothAdapter != null )
      {
        try
        {
          bluetoothServerSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord( MainActivity.BLUETOOTH_SERVER, uuid );
        }
        catch ( IOException e )
        {
        }
      }
      while ( playerActive )
      {
        // The main thread may clear the field on disconnect, so each pass works on one copy.
        Messager messager = TrainingActivity.this.messager;
        if ( messager == null )
        {
          if ( bluetoothServerSocket != null )
          {
            BluetoothSocket bluetoothSocket;
            try
            {
              // accept times out after 2000 ms so the loop can see playerActive turn false; a
              // timeout throws and is ignored, leaving messager null for the next pass.
              bluetoothSocket = bluetoothServerSocket.accept( 2000 );
              messager = TrainingActivity.this.messager = new Messager( bluetoothSocket );
              messager.start();
              // The keepalive window starts at the moment of connection.
              playerAliveTime = new Date().getTime();
            }
            catch ( IOException e )
            {
            }
          }
        }
        else
        {
          Message message = messager.getMessage();
          if ( message != null )
          {
            if ( message.getType() == Message.TRAINING )
            {
              training = message.getTraining();
              // Only version 1.0 trainings are accepted. Any other version is answered with ERROR
              // and a text, and the session is dropped.
              if ( training.getVersion() == Training.VERSION )
              {
                playerHandler.sendMessage( getHandlerMessage( Message.TRAINING ) );
                Message replyMessage = new Message( Message.OK );
                messager.sendMessage( replyMessage, 8 );
              }
              else
              {
                Message replyMessage = new Message( Message.ERROR );
                replyMessage.setText( getResources().getString( R.string.versions_are_different ) );
                messager.sendMessage( replyMessage, 8 );
                disconnect();
              }
            }
            if ( message.getType() == Message.START )
            {
              playerHandler.sendMessage( getHandlerMessage( Message.START ) );
            }
            if ( message.getType() == Message.STOP )
            {
              playerHandler.sendMessage( getHandlerMessage( Message.STOP ) );
            }
            if ( message.getType() == Message.NEXT )
            {
              next = true;
            }
            if ( message.getType() == Message.EXIT )
            {
              disconnect();
            }
            if ( message.getType() == Message.ALIVE )
            {
              playerAlive = true;
            }
          }
          long date = new Date().getTime();
          // At least one ALIVE must arrive every 11000 ms. The trainer sends one every 5000 ms,
          // so each window holds at least two chances.
          if ( date >= playerAliveTime + ALIVE_PLAYER_INTERVAL )
          {
            playerAliveTime = date;
            if ( playerAlive ) playerAlive = false;
            else
            {
              disconnect();
            }
          }
          if ( exit )
          {
            disconnect();
          }
        }
        try
        {
          Thread.sleep( 20 );
        }
        catch ( Exception e )
        {
        }
      }
      // Closing the listening socket removes its service record.
      if ( bluetoothServerSocket != null )
      {
        try
        {
          bluetoothServerSocket.close();
        }
        catch ( IOException e )
        {
        }
      }
    }
  };

  /**
   * Polls the link every 50 ms: forwards a player's EXIT to the main thread and sends ALIVE each
   * 5000 ms. A successful send resets the failure count; two failures in a row trigger EXIT.
   */
  private Runnable trainerRunnable = new Runnable()
  {

    @Override
    public void run()
    {
      trainerAliveTime = new Date().getTime();
      while ( trainerActive )
      {
        if ( messager != null )
        {
          Message message = messager.getMessage();
          if ( message != null )
          {
            if ( message.getType() == Message.EXIT )
            {
              trainerHandler.sendMessage( getHandlerMessage( Message.EXIT ) );
            }
          }
          long date = new Date().getTime();
          if ( date >= trainerAliveTime + ALIVE_TRAINER_INTERVAL )
          {
            trainerAliveTime = date;
            Message aliveMessage = new Message( Message.ALIVE );
            if ( messager.sendMessage( aliveMessage ) ) trainerAliveCount = 0;
            else
            {
              trainerAliveCount++;
              if ( trainerAliveCount >= ALIVE_LIMIT )
              {
                trainerHandler.sendMessage(
                  getHandlerMessage( Message.EXIT )
                );
              }
            }
          }
        }
        try
        {
          Thread.sleep( 50 );
        }
        catch ( Exception e )
        {
        }
      }
    }
  };

  /**
   * Clears the loop flag, then waits up to 2000 ms, which covers one accept timeout.
   */
  private void stopPlayer()
  {
    playerActive = false;
    if ( playerThread != null && playerThread.isAlive() )
    {
      try
      {
        playerThread.join( 2000 );
      }
      catch ( InterruptedException e )
      {
      }
    }
  }

  /**
   * Clears the loop flag, then waits up to 2000 ms for the trainer thread.
   */
  private void stopTrainer()
  {
    trainerActive = false;
    if ( trainerThread != null && trainerThread.isAlive() )
    {
      try
      {
        trainerThread.join( 2000 );
      }
      catch ( InterruptedException e )
      {
      }
    }
  }
  
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setFullScreen();
    MainActivity.setLanguage( this );
    setContentView( R.layout.activity_training );

    Intent intent = getIntent();
    trainingType = intent.getIntExtra( PARAM_TRAINING_TYPE, LOCALE );
    
    badmintonField = findViewById( R.id.badmintonFieldTraining );
    badmintonField.setOnButtonClick( this );
    badmintonField.setMaxText( getResources().getString( R.string.max_text ) );
    
    // The player gets its training over Bluetooth, so no cycle exists until a TRAINING message
    // arrives.
    if ( trainingType == PLAYER )
    {
      hideInfo = false;
      badmintonField.setInfoVisible( false );
      playerActive = true;
      playerThread = new Thread( playerRunnable );
      playerThread.start();
    }
    else
    {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
      hideInfo = sharedPreferences.getBoolean( SettingsActivity.PREFERENCE_HIDE_INFO, false );

      Database database = new Database( this );
      int id = intent.getIntExtra( MainActivity.PARAM_TRAINING_ID, 0 );

      if ( id == 0 )
      {
        training = ( Training ) intent.getSerializableExtra( EditActivity.PARAM_TRAINING );
      }
      else
      {
        training = database.loadTraining( id );
      }

      // Length is computed before initTraining because computing it leaves the cycle at its end.
      trainingCycle = new TrainingCycle( training );
      trainingLength = getTrainingLength();
      initTraining();
    }
    signal = MediaPlayer.create( this, R.raw.signal1 );
    // The trainer sees the court reversed and keeps info hidden until a player accepts the
    // training.
    if ( trainingType == TRAINER )
    {
      badmintonField.setReverse( true );
      badmintonField.setInfoVisible( false );
      showDevicesDialog();
    }
    lockOrientation();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Leaving the screen pauses a running local or trainer session through the same toggle as the
    // button; on a trainer this also pauses the player.
    if ( trainingType != PLAYER && badmintonField.getActive() && !badmintonField.getPause() )
    {
      onStartClick();
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    stopTraining();
    signal.release();
    // The trainer thread is stopped before the EXIT send so it does not read the link while it is
    // closed.
    if ( trainingType == TRAINER )
    {
      stopTrainer();
      if ( messager != null )
      {
        if ( !playerExit )
        {
          messager.sendMessage( new Message( Message.EXIT ) );
        }
        messager.stop();
      }
    }
    if ( trainingType == PLAYER ) 
    {
      stopPlayer();
      if ( messager != null )
      {
        messager.sendMessage( new Message( Message.EXIT ) );
        messager.stop();
        try
        {
          // Waits 2000 ms, presumably so the EXIT send can finish before the activity goes.
          Thread.sleep( 2000 );
        }
        catch ( InterruptedException e )
        {
        }
      }
    }
  }

  /**
   * One button toggles start, pause and resume. A trainer first sends START and does nothing
   * locally if that fails, so both devices toggle together; the player reaches this method from
   * its handler.
   */
  @Override
  public void onStartClick()
  {
    if ( trainingType == TRAINER )
    {
      if ( messager == null ||
           !messager.sendMessage( new Message( Message.START ), 3 ) ) return;
    }
    if ( badmintonField.getActive() )
    {
      if ( badmintonField.getPause() )
      {
        // On resume, info shown again hides HIDE_INFO_TIME ms later.
        if ( hideInfo ) hideDate = new Date();
        badmintonField.setPause( false );
      }
      else badmintonField.setPause( true );
    }
    else
    {
      // A fresh start rewinds to the first point, runs the countdown and starts a new tick thread.
      initTraining();
      startTimerDate = new Date();

      if ( hideInfo ) hideDate = new Date();

      badmintonField.setActive( true );
      badmintonField.setTimerActive( true );

      trainingThread = new Thread( trainingRunnable );
      trainingThread.start();
    }
  }

  @Override
  public void onStopClick()
  {
    // As with start, the trainer stops locally only after the player was told.
    if ( trainingType == TRAINER )
    {
      if ( messager == null ||
           !messager.sendMessage( new Message( Message.STOP ), 3 ) ) return;
    }
    // Stopping waits for the tick thread before rewinding, so the two never update the field
    // together.
    stopTraining();
    initTraining();
  }

  @Override
  public void onShowInfo()
  {
    // Only when info is set to hide: shows it and restarts the HIDE_INFO_TIME countdown.
    if ( hideInfo )
    {
      hideDate = new Date();
      badmintonField.setInfoVisible( true );
    }
  }
  
  @Override
  public void onChoice( Device device )
  {
    BluetoothSocket bluetoothSocket;
    // up to three connection attempts, errors are reported only after the last one
    for ( int i = 0; i < 3; i++ )
    {
      // Only the last attempt reports errors and reopens the device dialog.
      boolean breakLoop = ( i == 2 );
      try
      {
        bluetoothSocket = device.getBluetoothDevice().createRfcommSocketToServiceRecord( uuid );
        if ( connect( bluetoothSocket ) )
        {
          Message replyMessage = sendTraining();
          if ( replyMessage != null && replyMessage.getType() == Message.OK )
          {
            // Only an OK reply completes pairing: info is shown and keepalives start.
            badmintonField.setInfoVisible( true );

            trainerActive = true;
            trainerThread = new Thread( trainerRunnable );
            trainerThread.start();
            
            break;
          }
          else
          {
            if ( breakLoop )
            {
              if ( replyMessage == null )
              {
                Toast.makeText( this, 
                R.string.cannot_load_training_by_bluetooth, Toast.LENGTH_LONG ).show();
              }
              else if ( replyMessage.getType() == Message.ERROR )
              {
                if ( replyMessage.getText() != null )
                {
                  Toast.makeText( this, 
                  replyMessage.getText(), Toast.LENGTH_LONG ).show();
                }
              }
            }
            // A missing or non-OK reply drops this link; continue skips the socket close and the
            // connect-failure message below.
            messager.stop();
            messager = null;
            if ( breakLoop ) showDevicesDialog();
            continue;
          }
        }
        // Reached when connect fails; the socket is closed before the next attempt.
        try
        {
          bluetoothSocket.close();
        }
        catch ( IOException e )
        {
        }
      }
      catch ( IOException e )
      {
      }
      // Reached on the last attempt after a connect failure or an IOException while creating the
      // socket.
      if ( breakLoop )
      {
        showDevicesDialog();
        Toast.makeText( this, R.string.cannot_connect_by_bluetooth, Toast.LENGTH_LONG ).show();
      }
    }
  }
}
