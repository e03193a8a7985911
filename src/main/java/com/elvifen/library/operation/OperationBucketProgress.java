package com.elvifen.library.operation;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last reported value for each child and adds only the change. For example, a child
 * reporting 30 then 50 adds 30 and then 20, for a total of 50. The maps hold strong references to
 * the children.
 */
public class OperationBucketProgress implements OperationProgress
{ 
    private final Map<Operation, Long> _currentProgressMap = new HashMap<Operation, Long>();
    private final Map<Operation, Long> _maxProgressMap = new HashMap<Operation, Long>();
    
    /**
     * The totals are held as long, matching the long deltas that the compound assignments add.
     */
    private long _currentProgress = 0;
    private long _maxProgress = 0;
    
    @Override
    public synchronized long getCurrentProgress()
    {
        return _currentProgress;
    }
    
    @Override
    public synchronized long getMaxProgress()
    {
        return _maxProgress;
    }
    
    public synchronized void updateOperationProgress(Operation<OperationProgress> operation)
    {
        // Update current progress //////////////////////
        // get the previous progress
        Long previousProgress = _currentProgressMap.get(operation);
        
        // get the current progress
        OperationProgress progress = operation.getProgress();
        // A child with no progress yet counts as 0 for both current and max.
        Long currentProgress = progress == null ? 0 : progress.getCurrentProgress();
        
        
        // store the current progress
        _currentProgressMap.put(operation, currentProgress);
        
        // Update the overall progress
        long increase = (currentProgress - (previousProgress == null ? 0 : previousProgress));
        _currentProgress += increase;
        
        
        // Update max progress //////////////////////
        // get the previous max progress
        Long previousMaxProgress = _maxProgressMap.get(operation);
        
        // get the max progress
        currentProgress = progress == null ? 0 : progress.getMaxProgress();
        
        // store the progress.
        _maxProgressMap.put(operation, currentProgress);
        
        // Increase the max progress
        increase = (currentProgress - (previousMaxProgress == null ? 0 : previousMaxProgress));
        _maxProgress += increase;
        
    }
    
    @Override
    public synchronized double getProgressPercent()
    {
        // A max value of zero returns 0, which avoids dividing by zero. Otherwise 50 of
        // 200 gives 0.25.
        return _maxProgress == 0 ? 0 : ((double)_currentProgress) / ((double)_maxProgress);
    }
}
