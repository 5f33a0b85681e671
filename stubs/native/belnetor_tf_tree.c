/*
 * Stand-in for the maker's TensorFlow custom-op library (belnetor-tf-tree-*.so), which cannot be
 * had. TensorflowClassifier loads that library through TF_LoadLibrary when the class initialises;
 * this one registers no ops, so loading it succeeds and changes nothing. The build compiles it
 * onto the test classpath only.
 */
int belnetor_tf_tree_stand_in(void)
{
    return 0;
}
