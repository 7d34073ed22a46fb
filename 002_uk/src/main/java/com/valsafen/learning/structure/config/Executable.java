/*
 * Defines a single step that runs and signals failure with StructureLearningException.
 */
package com.valsafen.learning.structure.config;

import com.valsafen.learning.structure.exception.StructureLearningException;

public interface Executable {
    
    void execute() throws StructureLearningException;
    
}
