/*
 * Stand-in for the MNN runtime library (libMNN.so), which no registry here serves. The project's
 * Java loads it by name before liblocalai_llm; the stand-in engine needs nothing from it.
 */
int mnn_stand_in_version(void) { return 0; }
