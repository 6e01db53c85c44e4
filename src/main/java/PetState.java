/*
 * Holds a pet's five stats and moves them on a timer: each run stamps lastUpdate, applies one
 * decay step and asks the owner to show the clip matching the new state. Care actions shift stats
 * by fixed amounts, clamp them, then react at once. nextDelay catches up on missed ticks before
 * scheduling. serialize and deserialize pack the stats plus three owner fields into one
 * fixed-order byte record, and time spent asleep is skipped on load by moving both timestamps
 * forward.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;

public class PetState extends TimerTask {
    
    public String version = "1.0.5";
    private Tamagotchi      owner;
    /**
     * After clampStats, hunger stays in -5000..10000, happiness, health and dirtiness in 0..10000,
     * and neglect in 0..22000; values may pass these bounds only between a change and the next
     * clamp.
     */
    public  int             happiness   = 0;
    public  int             hunger      = 0;
    public  int             health      = 0;
    public  int             dirtiness   = 0;
    public  int             neglect     = 0;
    
    public  long            birthTime;
    public  long            lastUpdate;
    private boolean         sleeping    = false;
    private boolean         paused      = false;
    
    public PetState(Tamagotchi owner)
    {
        this.owner = owner;
        this.lastUpdate = System.currentTimeMillis();
        this.birthTime = this.lastUpdate;
    }

    /**
     * owner must be set before deserialize, because deserialize writes stateSequence, stateCounter
     * and isAwake straight into it.
     */
    public PetState(Tamagotchi owner, byte[] buffer)
    {
        this.owner = owner;
        this.deserialize(buffer);
    }
   
    public void run() { 
        
        lastUpdate = System.currentTimeMillis();
        decay();
        reactToState();
        System.gc();
    }

    public void sleep()
    {
        this.sleeping = true;
    }
    
    /**
     * Penalties come first, then the per-tick drift, then the clamp. Example: hunger 5000,
     * happiness 2500, health 6000, dirtiness 0 gives health 5990 from the happiness penalty, then
     * hunger 5015, health 5985 and happiness 2470, with neglect unchanged.
     */
    public void decay()
    {
        //if far off end of scale - lose health
        if (hunger < 0)
        {
            health -= 15;
            // This adds to the +15 drift below, so negative hunger climbs back 30 per tick while
            // health pays 15.
            hunger += 15;
        } else if (hunger > 8000)
        {
            health -= 30;
            happiness -= 30;
        }
        
        //if far off end of scale - lose health
        if (happiness < 3000)
        {
            health -= 10;
        }
       
        //if far off end of scale - lose health
        if (dirtiness > 7000)
        {
            health -= 30;
            happiness -= 20;
            
        }
        
        //decay aspects of health
        //based on time
        hunger += 15;
        health -= 5;
        happiness -= 30;
        
        // neglect rises by one on each tick with health under 1000 and falls by 5 in a good state;
        // reaching the 22000 cap makes the pet leave.
        if (health < 1000) neglect++;
        if ((hunger < 6000) && (happiness > 5000) && (health > 5000))
        {   neglect-= 5;
        }
        
        clampStats();
    }
    
    private void clampStats()
    {
        if (hunger > 10000) hunger = 10000;
        if (hunger < -5000) hunger = -5000;
        if (happiness > 10000) happiness = 10000;
        if (happiness < 0) happiness = 0;
        if (dirtiness < 0) dirtiness = 0;
        if (dirtiness > 10000) dirtiness = 10000;
        if (health < 0) health = 0;
        if (health > 10000) health = 10000;
        if (neglect > 22000) neglect = 22000;
        if (neglect < 0) neglect = 0;
    }
    
    //show the animation that matches the pet's current state
    public void reactToState()
    {
        // The first matching test wins, so health 4000 with hunger 9000 shows "sick", not
        // "hungry"; "left" also cancels this task, ending its timer runs.
        if (neglect >= 22000)
        {
            //show the leaving animation and stop ticking
            owner.setPetState("left", false);
            cancel();
        } else if (health < 5000)
        {
            owner.setPetState("sick", false);
        } else if (hunger > 4000)
        {
            owner.setPetState("hungry", false);
        } else if (happiness < 3000)
        {
            owner.setPetState("sad", false);
        } else {
            owner.setPetState("happy", false);
        }
    }
    
    public void pause()
    {   paused = true;
    }
    public void resume()
    {   paused = false;
    }
    
    public void feed()
    {
        this.hunger -= 2200;
        this.dirtiness += 400;
        this.clampStats();
        this.reactToState();
    }
    
    public void play()
    {
        this.happiness += 2000;
        this.health += 1000;
        this.hunger += 500;
        this.dirtiness += 200;
        this.clampStats();
        this.reactToState();
    }
    
    public void washPet()
    {
        this.dirtiness -= 1000;
        this.clampStats();
        this.reactToState();
    }
    
    public void giveMedicine()
    {
        this.health += 3000;
        this.neglect -= 50;
        this.clampStats();
        this.reactToState();
    }
    
    /**
     * period must be positive. Example with period 120000: last update 30000 ms ago returns 90000;
     * last update 300000 ms ago runs decay twice, resets lastUpdate and returns the full period,
     * since the missed ticks have been applied.
     */
    public long nextDelay(long period)
    {
        //if "scheduled" time in future, return as is
        long delta = ((this.lastUpdate + period) - 
                          System.currentTimeMillis());
        if (delta > 0)
        {
            return delta;
        } else
        {
            long ticks = (System.currentTimeMillis() - this.lastUpdate) / period;
            for (int i=0; i < ticks; i++)
            {
                this.decay();
            }
            this.lastUpdate = System.currentTimeMillis();
        }
        return period;
    }
    
    /**
     * Field order must match deserialize exactly; a write failure is swallowed and whatever bytes
     * were written are returned.
     */
    public byte[] serialize()
    {   
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try
        {
            daos.writeInt(this.happiness);
            daos.writeInt(this.hunger);
            daos.writeInt(this.health);
            daos.writeInt(this.dirtiness);
            daos.writeLong(this.birthTime);
            daos.writeLong(this.lastUpdate);
            daos.writeBoolean(this.sleeping);
            daos.writeInt(this.neglect);
            daos.writeInt(this.owner.stateSequence);
            daos.writeInt(this.owner.stateCounter);
            daos.writeBoolean(this.owner.isAwake);
        } catch (Exception e)
        {
        }
        return baos.toByteArray();
    }

    public void deserialize(byte[] buffer)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dais = new DataInputStream(bais);
        try
        {
            this.happiness = dais.readInt();
            this.hunger = dais.readInt();
            this.health = dais.readInt();
            this.dirtiness = dais.readInt();
            this.birthTime = dais.readLong();
            this.lastUpdate = dais.readLong();
            this.sleeping = dais.readBoolean();
            this.neglect = dais.readInt();
            this.owner.stateSequence = dais.readInt();
            this.owner.stateCounter = dais.readInt();
            this.owner.isAwake = dais.readBoolean();
            
        } catch (Exception e)
        {
        }
        // Sleep shifts both timestamps by the time since the save. Example: asleep for 3600000 ms
        // moves birthTime and lastUpdate forward by that much, so the age is unchanged and
        // nextDelay finds no missed ticks.
        if (this.sleeping)
        {
            long sleepTime = System.currentTimeMillis() - this.lastUpdate;
            this.birthTime += sleepTime;
            this.lastUpdate += sleepTime;
            this.sleeping = false;
        }
    }

     public int randomInt(int max)
    {
        Random r = new Random();
        // The remainder of nextInt can be negative, so abs keeps the result in 0..max-1; max must
        // not be zero.
        return Math.abs(r.nextInt() % max);
    }

}
