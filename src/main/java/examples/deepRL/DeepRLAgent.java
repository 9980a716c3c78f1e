/*
 * A deep Q-learning agent that picks actions with a neural network, stores experience in a
 * circular replay buffer sampled by priority, and trains with double-DQN targets. think chooses an
 * action greedily or, with probability explore, at random; feedback records each step; train
 * samples stored steps, accumulates gradients over several epochs, makes one optimizer update,
 * then moves the target network a little towards the main network. The shared graph's backprop
 * flag is switched so that only the main network's forward pass in train feeds gradients.
 * prioritySum must always equal the sum of the stored replays' priorities, and save and load must
 * use the same field order.
 */
package examples.deepRL;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import loss.Loss;

import matrix.Matrix;
import matrix.Tensor;

import model.NeuralNetwork;

import trainer.Optimizer;

import util.CLUtils;
import util.FileChannelInputStream;
import util.FileChannelOutputStream;
import util.NNDevice;

public class DeepRLAgent {

    /**
     * model is the network being trained; targetModel starts as its clone and afterwards changes
     * only through the soft update at the end of train.
     */
    private NeuralNetwork model, targetModel;
    private int actionDim;
    private double learningRate;

    private Optimizer optimizer;

    private Loss lossToUse;

    private double discount;
    private double explore;

    private Random random;

    public Graph graph;

    private double lastErr = 0;

    /**
     * Circular buffer: replayPos is the next slot to write and replaySize the number of filled
     * slots from index 0, which only grows until it reaches the array length.
     */
    private Replay[] replayBuffer;
    private int replayPos = 0, replaySize = 0;

    /**
     * prioritySum is kept in step with every priority change in feedback and train. alpha is the
     * priority exponent, and tau is the target-update fraction per epoch.
     */
    private double prioritySum = 0, alpha = 0.7, tau = 0.01;
    /**
     * Each replay is stamped with this running count, so train can tell whether the next slot
     * holds the step that directly followed.
     */
    private int replayCntr = 0;
    /**
     * A random action is repeated until randomActCntr reaches randomActFrames; a counter at
     * MAX_VALUE means no repeat is running.
     */
    private int randomActFrames = 1, randomActCntr = Integer.MAX_VALUE; // no random action running at first
    private int randomAct;

    public DeepRLAgent(NeuralNetwork model, int actionDim,
                       double learningRate, Optimizer optimizer, Loss lossToUse,
                       double discount, double explore, int replayBufferSize, Random random, NNDevice[] devices) throws Exception{
        this.model = model;
        this.targetModel = (NeuralNetwork) model.clone();
        this.actionDim = actionDim;
        this.learningRate = learningRate;
        this.optimizer = optimizer;
        this.lossToUse = lossToUse;
        this.discount = discount;
        this.explore = explore;
        this.replayBuffer = new Replay[replayBufferSize];
        this.random = random;
        // No devices gives a plain Graph, one device gives a single-device graph, and two or more
        // give a graph built from the first two.
        if(devices == null || devices.length == 0) graph = new Graph(true);
        else if(devices.length == 1) graph = CLUtils.createGraph(devices[0], true);
        else graph = CLUtils.createGraph(devices[0], devices[1], true);
        teleport();
    }

    public void teleport(){
        model.resetState();
        targetModel.resetState();
    }

    /**
     * The forward pass runs on every call, even while a random action is being repeated. With
     * randomActFrames = 3, exploring sets the counter to 1, the next two calls return the same
     * action (counter 2, then 3), and after that the greedy choice resumes. With the default of 1,
     * each random action lasts one step.
     */
    public int think(Tensor observations) throws Exception{
        graph.setApplyingBackprop(false);
        int action = argmax(model.forward(observations, graph).matrices[0].w);
        if(randomActCntr < randomActFrames){
            randomActCntr++;
            return randomAct;
        }
        if(explore != 0 && random.nextDouble() <= explore){
            action = random.nextInt(actionDim);
            randomAct = action;
            randomActCntr = 1;
        }
        return action;
    }

    public void feedback(Tensor observations, int action, double reward, boolean gameOver) throws Exception{
        // The 0.01 offset keeps zero-reward steps sampleable: reward 0 with alpha 0.7 gives about
        // 0.04.
        double priority = Math.pow(Math.abs(reward) + 0.01, alpha);

        // The entry being overwritten leaves the sum before the new one is added.
        if(replayBuffer[replayPos] != null) prioritySum -= replayBuffer[replayPos].getPriority();
        replayBuffer[replayPos] = new Replay(observations.clone(), action, reward, gameOver, priority, replayCntr);
        replayCntr++;
        prioritySum += priority;
        replayPos++;
        replaySize = Math.max(replaySize, replayPos);
        if(replayPos >= replayBuffer.length) replayPos = 0;
        // The entry next in line to be overwritten is spared with probability equal to its share
        // of the total priority: priority 2 out of a sum of 10 gives a 20% chance that the write
        // position skips one slot.
        if(replayBuffer[replayPos] != null && random.nextDouble() < replayBuffer[replayPos].getPriority() / prioritySum) replayPos = (replayPos + 1) % replayBuffer.length;
    }

    /**
     * Returns -1 when epochs ≤ 0, and 0.1 without any update while 15 or fewer replays are stored.
     * Otherwise it returns the mean loss over the sampled replays.
     */
    public double train(int epochs) throws Exception {
        if(epochs <= 0) return -1;
        lastErr = 0;
        if(model.t == 0) model.t = 2;
        double nomLoss = 0, denomLoss = 0;
        Replay r_t, r_t1;
        double target, error;
        for(int l = 0; l < epochs; l++) {
            r_t = null;
            r_t1 = null;

            if(replaySize <= 15){
                return 0.1;
            }

            double a = random.nextDouble() * prioritySum;
            double sum = 0;
            // Roulette-wheel walk over the filled slots, accumulating priorities until the random
            // draw is reached.
            for(int i = 0; i < replaySize; i++){
                sum += replayBuffer[i].getPriority();
                // Roulette-wheel pick: a uniform draw in [0, prioritySum) lands on a replay with
                // probability proportional to its priority, e.g. priorities 1, 3 and a = 2.5
                // select the second. The last replay is taken when rounding has left prioritySum
                // above the real sum and the draw falls past it.
                if(sum >= a || i == replaySize - 1){
                    r_t = replayBuffer[i];
                    // A successor is used only if it sits at the next index with the next sequence
                    // number. When the buffer has wrapped, or a write skipped a slot, there is no
                    // successor and the target is the reward alone.
                    if(i + 1 < replaySize && replayBuffer[i + 1].getNum() == r_t.getNum() + 1){
                        r_t1 = replayBuffer[i + 1];
                    } else r_t1 = null;
                    break;
                }
            }

            // The target is computed with backprop off, so the forward passes inside getTargetFor
            // record no gradients. Backprop is then switched on for the main network's pass.
            graph.setApplyingBackprop(false);
            target = getTargetFor(r_t, r_t1);
            graph.setApplyingBackprop(true);
            Matrix out = model.forward(r_t.getObservation(), graph).matrices[0];
            // The target copies the output except at the taken action, so only that action's value
            // differs from what the network predicted.
            Matrix targetOutput = out.clone();
            targetOutput.w[r_t.getAction()] = target;
            error = lossToUse.measure(out, targetOutput);
            nomLoss += error;
            denomLoss += 1;

            // The sampled replay's priority becomes error^alpha, and the sum is adjusted around
            // the change.
            prioritySum -= r_t.getPriority();
            r_t.updatePriority(Math.pow(error, alpha));
            prioritySum += r_t.getPriority();

            // Gradients from all epochs accumulate in the graph and are applied once, by the
            // backward pass and optimizer update after the loop.
            lossToUse.backward(out, targetOutput);
        }
        graph.backward();
        optimizer.updateParameters(model, learningRate, epochs);
        // move the target model towards the current model by tau per epoch
        final double betterTau = tau * epochs;
        List<Matrix> targetParams = targetModel.getParameters();
        List<Matrix> mainParams = model.getParameters();
        for(int i = 0; i < targetParams.size(); i++){
            Matrix targetM = targetParams.get(i), mainM = mainParams.get(i);
            for(int j = 0; j < targetM.w.length; j++){
                targetM.w[j] = betterTau * mainM.w[j] + (1 - betterTau) * targetM.w[j];
            }
        }
        graph.setApplyingBackprop(false);
        lastErr = nomLoss / denomLoss;
        return nomLoss / denomLoss;
    }

    /**
     * Double-DQN target: the main network picks the best next action and the target network scores
     * it. For example, reward 1, discount 0.9 and a target value of 2 give 2.8. Game-over steps,
     * or steps without a successor, use the reward alone.
     */
    private double getTargetFor(Replay r_t, Replay r_t1) throws Exception {
        double target = r_t.getReward();
        if(!r_t.isGameOver() && r_t1 != null) {
            Matrix res = targetModel.forward(r_t1.getObservation(), graph).matrices[0]; // Target model evaluates the next state
            int action = argmax(model.forward(r_t1.getObservation(), graph).matrices[0].w); // However, decisions are based on main model
            target += discount * res.w[action];
        }
        return target;
    }

    /**
     * Ties keep the first index, and if every value is at or below -1e7 the result is 0.
     */
    private int argmax(double[] arr){
        int indx = 0;
        double max = -1e7;
        for(int i = 0; i < arr.length; i++){
            if(arr[i] > max){
                max = arr[i];
                indx = i;
            }
        }
        return indx;
    }

    /**
     * Writes the two networks, then the scalar settings, the replays and the counter. load reads
     * them back in exactly this order. randomActFrames and the repeat counters are not written.
     */
    public void save(File f) throws Exception {
        FileOutputStream fos = new FileOutputStream(f);
        FileChannelOutputStream out = new FileChannelOutputStream(fos.getChannel());
        DataOutputStream dos = new DataOutputStream(out);

        model.saveState(dos);
        targetModel.saveState(dos);

        dos.writeInt(actionDim);
        dos.writeDouble(learningRate);
        dos.writeDouble(discount);
        dos.writeDouble(explore);
        dos.writeDouble(prioritySum);
        dos.writeDouble(alpha);
        dos.writeDouble(tau);
        dos.writeInt(replayPos);
        dos.writeInt(replaySize);

        // Only slots 0 to replaySize-1 are written; all of them are filled, because replaySize
        // counts the filled slots from index 0.
        for(int i = 0; i < replaySize; i++){
            replayBuffer[i].save(dos);
        }

        dos.writeInt(replayCntr);

        dos.close();
        fos.close();
    }

    public void load(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        FileChannelInputStream in = new FileChannelInputStream(fis.getChannel());
        DataInputStream dis = new DataInputStream(in);

        model.loadState(dis);
        targetModel.loadState(dis);

        actionDim = dis.readInt();
        learningRate = dis.readDouble();
        discount = dis.readDouble();
        explore = dis.readDouble();
        prioritySum = dis.readDouble();
        alpha = dis.readDouble();
        tau = dis.readDouble();
        replayPos = dis.readInt();
        replaySize = dis.readInt();

        // The array is replaced only when it is too small, so its length stays at least
        // replaySize.
        if(replaySize > replayBuffer.length) replayBuffer = new Replay[replaySize];
        for(int i = 0; i < replaySize; i++){
            // Placeholders are created without an observation; Replay.load supplies a tensor
            // before reading into it.
            replayBuffer[i] = new Replay(null, 0, 0, false, 0, 0);
            replayBuffer[i].load(dis);
        }

        replayCntr = dis.readInt();

        dis.close();
        fis.close();
    }

    public double getLearningRate(){
        return learningRate;
    }

    public void setLearningRate(double newLR){
        this.learningRate = newLR;
    }

    public double getExplorationRate(){
        return explore;
    }

    public void setExplorationRate(double newExplore){
        this.explore = newExplore;
    }

    public double getDiscount(){
        return discount;
    }

    public void setDiscount(double newDiscount){
        this.discount = newDiscount;
    }

    public double getAlpha(){
        return alpha;
    }

    public void setAlpha(double alpha){
        this.alpha = alpha;
    }

    public double getTau(){
        return tau;
    }

    public void setTau(double tau){
        this.tau = tau;
    }

    public double getLastErr(){
        return lastErr;
    }

    public void cleanUpGraphs(){
        graph.cleanUp();
    }

    public int getRandomActFrames() {
        return randomActFrames;
    }

    public void setRandomActFrames(int randomActFrames) {
        this.randomActFrames = randomActFrames;
    }

    /**
     * One stored step: the observation, the action taken, the reward, whether the game ended, the
     * sampling priority and its sequence number.
     */
    private class Replay {

        private Tensor observations;
        private int action;
        private double reward;
        private boolean gameOver;
        private double priority;
        private int num;

        private Replay(Tensor observations, int action, double reward, boolean gameOver, double priority, int num) {
            this.observations = observations;
            this.action = action;
            this.reward = reward;
            this.gameOver = gameOver;
            this.priority = priority;
            this.num = num;
        }

        public Tensor getObservation() {
            return observations;
        }

        public int getAction() {
            return action;
        }

        public double getReward() {
            return reward;
        }

        public boolean isGameOver() {
            return gameOver;
        }

        public double getPriority(){
            return priority;
        }

        public int getNum(){
            return num;
        }

        public void updatePriority(double newPriority){
            priority = newPriority;
        }
        
        public void save(DataOutputStream dos) throws Exception {
            observations.save(dos);
            dos.writeInt(action);
            dos.writeDouble(reward);
            dos.writeBoolean(gameOver);
            dos.writeDouble(priority);
            dos.writeInt(num);
        }

        public void load(DataInputStream dis) throws Exception {
            // The observation is read into an existing tensor, so a small one is created first
            // when the replay was built without one.
            if(observations == null) observations = new Tensor(1, 1, 1);
            observations.load(dis);
            action = dis.readInt();
            reward = dis.readDouble();
            gameOver = dis.readBoolean();
            priority = dis.readDouble();
            num = dis.readInt();
        }
    }
}
